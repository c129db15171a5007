/*
 * Wraps a list of HTTP headers. Callers add headers directly to the instance's own list returned
 * by getHeader.
 */
package com.velvalia.version;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * Http请求头
 * 
 */
public class DragonHttpHeader {
	private List<Header> listHeader = new ArrayList<Header>();

	/**
	 * @return 请求头列表, 可以向其中添加请求头
	 */
	public List<Header> getHeader() {
		return listHeader;
	}
}
