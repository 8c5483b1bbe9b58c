/*
 * Builds one HttpClient lazily on first use and returns that same instance afterwards. The
 * synchronized getter keeps two threads from each building a client. Its pooling manager allows 20
 * connections in all and 10 to any one route. A response interceptor buffers non-200 bodies.
 */
package com.lanvevo.meijia.utils.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * 全应用共用一个线程安全的 HttpClient
 */
public class HttpClientTemplate {

	private static DefaultHttpClient httpClient;

	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			HttpParams params = new BasicHttpParams();
			// Both values are in milliseconds: 10 s to connect and 30 s waiting for data.
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 30000);
			PoolingClientConnectionManager manager = new PoolingClientConnectionManager();
			manager.setMaxTotal(20);
			manager.setDefaultMaxPerRoute(10);
			httpClient = new DefaultHttpClient(manager, params);
			// 调用方不读取非 200 响应的内容, 先读入内存, 连接才能回到连接池
			httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
				public void process(HttpResponse response, HttpContext context) throws IOException {
					// A 200 entity is left streaming for the caller, and a response with no entity
					// is left as it is.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK && response.getEntity() != null) {
						response.setEntity(new BufferedHttpEntity(response.getEntity()));
					}
				}
			});
		}
		return httpClient;
	}
}
