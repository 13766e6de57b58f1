/*
 * Collects request parameters in two forms at once. Text pairs go into a HashMap for building a
 * GET query string and also into a MultipartEntity for a POST body. Files go only into the
 * multipart entity and set the flag that hasFile reports. The setters replace either container,
 * and the add methods do nothing when the container they need is null.
 */
package com.evrovan.upd.alex.httprequest.params;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * 请求内容参数类，可以是文本、也可以是文件
 */
public class HttpRequestContentParams {

	private boolean hasFile = false;

	private MultipartEntity multipartEntity;

	private HashMap<String,String> map;

	public HttpRequestContentParams() {
		multipartEntity = new MultipartEntity();
		map = new HashMap<String, String>();
	}

	public boolean hasFile(){
		return hasFile;
	}	

	public MultipartEntity getMultipartEntity() {
		return multipartEntity;
	}

	public void setMultipartEntity(MultipartEntity multipartEntity) {
		this.multipartEntity = multipartEntity;
	}

	public HashMap<String,String> getMap() {
		return map;
	}

	public void setMap(HashMap<String,String> map) {
		this.map = map;
	}

	/**
	 * 将参数封装成可显示类型，这里只适合get方式的文本参数，如果是post文件方式就不需要调用这个方法。
	 */
	public String packTextParams(String url) {
		// Appends "?" as soon as the map is non-empty, then adds each pair whose value is non-null
		// and non-empty as key=encoded value, joined by "&". Keys are not encoded, and the order
		// follows HashMap iteration. For example, {q: "a b"} on ".../s" gives ".../s?q=a+b". If
		// every value is empty, the result ends with a bare "?".
		String mUrl = url;
		if (map.isEmpty())
			return mUrl;
		else {
			mUrl += "?";
		}
		boolean isFirstParam = true;
		Set<String> keySet = map.keySet();
		Iterator<String> iterator = keySet.iterator();
		String key = "", value = "";
		while (iterator.hasNext()) {
			key = iterator.next();
			value = map.get(key);
			// The first pair that is actually written clears isFirstParam, so skipped empty values
			// never leave a leading "&".
			if (isFirstParam) {
				if (value != null && !value.equals("")) {
					mUrl += (key + "=" + URLEncoder.encode(value));
					isFirstParam = false;
				}
			} else {
				if (value != null && !value.equals("")) {
					mUrl += (("&") + key + "=" + URLEncoder.encode(value));
				}
			}
		}
		return mUrl;
	}

	public void addTextParams(String key, String value) {
		if (multipartEntity == null || map == null) {
			return;
		}		
		multipartEntity.addPart(key, value);
		// A repeated key overwrites the earlier map entry.
		map.put(key, value);
	}

	public void addFileParams(String name, File file) {
		if (multipartEntity == null) {
			return;
		}
		multipartEntity.addPart(name,file,true);
		// Once set, the flag stays true; nothing in this class clears it.
		hasFile = true;
	}

}
