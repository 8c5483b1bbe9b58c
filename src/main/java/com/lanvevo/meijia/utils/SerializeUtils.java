/*
 * Turns an object into a String through Java serialization and back again. Each byte maps to one
 * ISO-8859-1 character, so decoding the text gives the same bytes. Both directions log any failure
 * and return null rather than throwing.
 */
package com.lanvevo.meijia.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;

public class SerializeUtils {

	protected static final String TAG = SerializeUtils.class.getSimpleName();

	public static String object2String(Object obj) {
		ByteArrayOutputStream baops = null;
		ObjectOutputStream oos = null;

		String objBody = null;
		try {
			baops = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baops);
			// obj must be Serializable or null. Otherwise writeObject throws
			// NotSerializableException, an IOException, which is logged, and null is returned.
			oos.writeObject(obj);
			byte[] buf = baops.toByteArray();
			// ISO-8859-1 maps every byte to one char, so the bytes survive the round trip
			objBody = new String(buf, Charset.forName("ISO-8859-1"));
		} catch (IOException e) {
			Log.e(TAG, "", e);
		} finally {
			try {
				if (oos != null) {
					oos.close();
				}
				if (baops != null) {
					baops.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "", e);
			}
		}
		return objBody;
	}

	public static <T extends Serializable> T getObjectFromString(String objBody, Class<T> clazz) {

		// objBody must be non-null and should come from object2String. The cast below is
		// unchecked, so clazz only fixes the static return type.
		byte[] objBuffer = objBody.getBytes(Charset.forName("ISO-8859-1"));
		ObjectInputStream ois = null;
		T result = null;
		try {
			ois = new ObjectInputStream(new ByteArrayInputStream(objBuffer));
			result = (T) ois.readObject();
		} catch (IOException e) {
			Log.e(TAG, "", e);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "", e);
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "", e);
			}
		}

		return result;
	}
}
