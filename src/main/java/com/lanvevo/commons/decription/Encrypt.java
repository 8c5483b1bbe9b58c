/*
 * Encrypts text with a hybrid scheme: a new DES key encrypts the text, and an RSA public key built
 * from a constant string encrypts that DES key. rsaEncrypt rebuilds the RSA key through
 * readKeyFromFile on every call. It Base64-encodes both results through encodeBASE64 and joins
 * them with a space. getConent is separate and reads a whole stream into a string.
 */
package com.lanvevo.commons.decription;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class Encrypt {
	private static final String TAG = Encrypt.class.getSimpleName();
	/**
	 * Eight bytes, matching the DES block size that CBC mode needs for its IV.
	 */
	private static final byte[] iv = new byte[] { (byte) 0x8E, 0x12, 0x39, (byte) 0x9C, 0x08, 0x72, 0x6F, 0x5A };
	private static AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
	private static final String key = "sj7u87bq8cwzwjimv4unmobcnjuyo7b3yg1v42lxk2rlfqru61cb4f6xl2vs4f7d1s4zot0xidze10qa9r57q09ee79mjhw7szrlf728dpbfyn96eh9ipt8jnvambl2gm7vsjsm503my8fgzlnxcdwvkbwqvnuwx96igawt97tgbx289uzwkh7yaqd6yjvo20mswq1,1ekh";
	
	public static PublicKey readKeyFromFile(){
		PublicKey key = null;
		try {
			// The key string holds modulus and exponent in base 36, separated by a comma
	        BigInteger modulus = new BigInteger(Encrypt.key.substring(0,Encrypt.key.indexOf(',')).trim(),36);
	        // If the string has no comma, indexOf returns -1 and the modulus substring throws, so
	        // the catch below makes the method return null.
	        BigInteger exponent = new BigInteger(Encrypt.key.substring(Encrypt.key.indexOf(',')+1).trim(),36);
	        RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, exponent);
	        KeyFactory fact;
			fact = KeyFactory.getInstance("RSA");
			key = fact.generatePublic(publicKeySpec);
		} catch (Exception e) {
			// Failures are only logged, so a null key reaches rsaEncrypt's init, whose exception
			// is rethrown there.
			Log.e(TAG, "RSA key error",e);
		} 

		
		return key;
	}
	
	public static String getConent(FileInputStream in) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		try {
			StringBuffer buf = new StringBuffer();
			// Reads one char at a time until -1, decoding with the platform default charset.
			for (int ch; (ch = reader.read()) != -1;) {
				buf.append((char) ch);
			}
			return buf.toString();
		} finally {
			// Closing the reader also closes the caller's stream.
			reader.close();
		}
	}

	/**
	 * 用RSA加密随机生成的DES密钥，再用该DES密钥加密内容
	 * 
	 * @param origin 要加密的内容
	 * @return RSA加密后的DES密钥与DES加密后的内容（均为BASE64），以空格分隔
	 */
	public static String rsaEncrypt(String origin) {
		try {
			PublicKey publicKey = readKeyFromFile();
			// Get the RSA Cipher Object
			Cipher rsaCipher = Cipher.getInstance("RSA", "BC");
			// Inits the Cipher Object.
			rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
			// A new DES key is made on each call, so each output carries its own wrapped key.
			SecretKey secretKey = KeyGenerator.getInstance("DES").generateKey();

			String strDesKey = encodeBASE64(rsaCipher.doFinal(secretKey.getEncoded()));

			Cipher ecipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			ecipher.init(Cipher.ENCRYPT_MODE, secretKey, paramSpec);
			// PKCS5 padding rounds up to whole 8-byte blocks, so a 5-byte "hello" becomes 8 bytes
			// of ciphertext.
			String strEncry = encodeBASE64(ecipher.doFinal(origin.getBytes("UTF-8")));
			return new StringBuilder(strDesKey).append(" ").append(strEncry).toString();
		} catch (Exception e) {
			// Every checked failure becomes an unchecked exception, so callers need no throws
			// clause.
			throw new RuntimeException("Error occurred when encrypting.", e);
		}
	}

	/**
	 * BASE64编码
	 * 
	 * @param b
	 * @return
	 */
	private static String encodeBASE64(byte[] b) {
		return Base64Coder.encodeLines(b);
	}
}
