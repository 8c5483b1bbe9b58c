/*
 * Thin wrappers over the shared client from HttpClientTemplate.getHttpClient: JSON GET, form POST,
 * multipart POST with file uploads, and file download. Each JSON call reads the body only on
 * status 200, decodes it through inStream2String and parses it as a JSONObject. Any other status
 * or any exception is logged and gives a null result. Downloads go through getInputStreamFromURL,
 * which returns a stream only after a length check. downFile then saves that stream with
 * FileUtils.write2SDFromInput and reports the outcome as a numeric code.
 */
package com.lanvevo.meijia.utils.http;

import com.lanvevo.meijia.utils.Constants;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.StringUtils;
import com.lanvevo.meijia.utils.file.FileUtils;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class HttpClientGW {
	private static String TAG = HttpClientGW.class.getSimpleName();

	/**
	 * Returns null both for a non-200 status and for a body that fails to parse. Once the response
	 * stream is opened, it is closed in the finally block.
	 */
	public static JSONObject get(String uri) {

		JSONObject jsonObject = null; // 最终返回的结果
		HttpClient httpClient = HttpClientTemplate.getHttpClient();
		HttpGet httpRequest = new HttpGet(uri);

		InputStream inputStream = null;
		try {
			HttpResponse response = httpClient.execute(httpRequest);
			// 请求成功
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				inputStream = response.getEntity().getContent();
				String jsonString = inStream2String(inputStream);
				jsonObject = new JSONObject(jsonString);
			} else {
				Log.i(TAG, "get uri=" + uri + ",response=" + response);
			}
		} catch (Exception e) {
			Log.e(TAG, "get uri=" + uri, e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.e(TAG, "", e);
				}
			}
		}
		return jsonObject;
	}

	/**
	 * Sends the pairs as a UTF-8 form-encoded body. On an exception it also reports the message to
	 * EasyTracker, which get and postMultiPart do not do.
	 */
	public static JSONObject post(List<NameValuePair> nameValuePairs, String uri) {

		JSONObject jsonObject = null; // 最终返回的结果
		HttpClient httpClient = HttpClientTemplate.getHttpClient();
		HttpPost httpRequest = new HttpPost(uri);

		try {
			UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(
					nameValuePairs, "UTF-8");
			httpRequest.setEntity(urlEncodedFormEntity);

			HttpResponse response = httpClient.execute(httpRequest);
			// 请求成功
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream is = response.getEntity().getContent();
				String jsonString = inStream2String(is);
				jsonObject = new JSONObject(jsonString);
			} else {
				Log.i(TAG, "post params:" + nameValuePairs + ",uri=" + uri + ";rsponse:" + StringUtils.toString(response));
			}
		} catch (Exception e) {
			Log.e(TAG, "post params:" + nameValuePairs + ",uri=" + uri, e);
			EasyTracker.getTracker().sendException(e.getMessage(), true);
		}
		return jsonObject;
	}

    /**
     * Each text pair becomes a UTF-8 string part, and each file becomes a byte-array part named
     * after the file. So every file is read whole into memory before the request is sent.
     */
    public static JSONObject postMultiPart(List<NameValuePair> nameValuePairs, List<NameFilePair> nameFilePairs, String uri) {
        HttpClient httpClient = HttpClientTemplate.getHttpClient();
        HttpPost httpRequest = new HttpPost(uri);
        try {
            MultipartEntity multiPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            for (NameValuePair nameValuePair : nameValuePairs) {
                multiPartEntity.addPart(nameValuePair.getName(), new StringBody(nameValuePair.getValue(), Charset.forName("UTF-8")));
            }

            for (NameFilePair nameFilePair : nameFilePairs) {
                multiPartEntity.addPart(nameFilePair.getName(), new ByteArrayBody(FileUtils.getBytesFromFile(nameFilePair.getFile()), nameFilePair.getFile().getName()));
            }

            httpRequest.setEntity(multiPartEntity);
            HttpResponse response = httpClient.execute(httpRequest);
			Log.d(TAG, response.toString());

            // 请求成功
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                InputStream is = response.getEntity().getContent();
                String jsonString = inStream2String(is);
                return new JSONObject(jsonString);
            } else {
                Log.e(TAG, "post params:" + "nameValuePairs：" + nameValuePairs + ",uri=" + uri + ";rsponse:" + response.getStatusLine().getStatusCode());

                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "post params:" + "nameValuePairs：" + nameValuePairs + ",uri=" + uri, e);

            return null;
        }
    }

	/**
	 * Reads the stream to its end in 1024-byte chunks and decodes the bytes with the platform
	 * default charset, as new String(byte[]) does. It does not close the stream it is given.
	 */
	private static String inStream2String(InputStream is) throws Exception {
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len = 0;
		while (true) {
			len = is.read(buf);
			if (len == -1) {
				break;
			}
			bas.write(buf, 0, len);
		}
		String str = new String(bas.toByteArray()); // 默认是UTF-8吧

		if (bas != null) {
			bas.close();
		}
		return str;
	}

	/**
	 * Returns 1 when FileUtils.isFileExist reports fileName already present, and 0 after the body
	 * is saved under Constants.MeijiaFiles.MEIJIA_PHOTO_DIR. Returns -1 when no stream was
	 * obtained, writing failed or an exception was thrown.
	 */
	static public int downFile(String uri, String fileName, String fileType) {
		int returnCode = -1; // return code;
		if (!FileUtils.isFileExist(fileName)) {

			InputStream inputStream = null;
			try {
				inputStream = getInputStreamFromURL(uri);
				if (inputStream == null) {
					Log.e(TAG, "file download fail.uri=" + uri);
					return returnCode;
				}
				File resultFile = FileUtils.write2SDFromInput(
						Constants.MeijiaFiles.MEIJIA_PHOTO_DIR, fileName,
						inputStream);

				if (resultFile == null) {
					return returnCode;
				}

				returnCode = 0;
			} catch (Exception e) {
				Log.e(TAG, "save file fail", e);
			} finally {
				// write2SDFromInput leaves the stream open, so it is closed here on success and
				// failure alike.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						Log.e(TAG, "close inputstream fail", e);
					}
				}
			}
		} else {
			returnCode = 1;
		}
		return returnCode;
	}

	/**
	 * Returns the entity stream only for status 200 when the entity length is nonzero and equals
	 * the Content-Length header text. For example, a length of 2048 with header "2048" passes,
	 * while an unknown length of -1 fails. If the header is missing, getFirstHeader returns null
	 * and the resulting exception is caught, so the method returns null.
	 */
	public static InputStream getInputStreamFromURL(String uri) throws IOException {
		InputStream inputStream = null;
		HttpClient httpClient = HttpClientTemplate.getHttpClient();
		HttpGet httpRequest = new HttpGet(uri);
		try {
			HttpResponse response = httpClient.execute(httpRequest);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream is = response.getEntity().getContent();
				long contentLength = response.getEntity().getContentLength();
				String headContentLength = response.getFirstHeader("Content-Length").getValue();
				if (contentLength != 0L && String.valueOf(contentLength).equals(headContentLength)) {
					inputStream = is;
				} else {
					Log.e(TAG, "file receive error.contentLength=" + contentLength + ",headContentLength=" + headContentLength);
				}
			} else {
				Log.i(TAG, "get uri=" + uri + ";rsponse:" + StringUtils.toString(response.getStatusLine().getStatusCode()));
			}
		} catch (Exception e) {
			Log.e(TAG, "get uri=" + uri, e);
		}
		return inputStream;
	}

}
