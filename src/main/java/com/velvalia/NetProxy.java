package com.velvalia;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import org.apache.http.HttpHost;

/**
 * 网络代理: 使用系统设置的 Http 代理, 没有设置时直接连接
 * 
 */
public class NetProxy {
	/**
	 * 打开 Http 连接
	 * @param context
	 * @param strUrl
	 */
	public static HttpURLConnection openHttpConnection(Context context, String strUrl) throws IOException {
		URL url = new URL(strUrl);
		HttpHost proxy = getProxy(context);
		// A null proxy means no system HTTP proxy is set, so the URL is opened directly.
		if (proxy == null) {
			return (HttpURLConnection) url.openConnection();
		}
		// The system proxy is always treated as an HTTP proxy, and its host name is resolved when
		// the socket address is built here.
		return (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP,
				new InetSocketAddress(proxy.getHostName(), proxy.getPort())));
	}

	/**
	 * @param context
	 * @return 系统的 Http 代理, 没有设置时为 null
	 */
	@SuppressWarnings("deprecation")
	public static HttpHost getProxy(Context context) {
		// This deprecated call reads only the default proxy and gives null when none is set.
		String host = android.net.Proxy.getDefaultHost();
		if (host == null) {
			return null;
		}
		return new HttpHost(host, android.net.Proxy.getDefaultPort());
	}
}
