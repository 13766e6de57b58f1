/*
 * Runs blocking HTTP requests on the caller's thread through execute(). get(), post() and
 * postJson() differ only in where they put parameters and body. requestUdId() posts a form to the
 * udid path and stores the reply in DeviceIds, and parseData() turns a server reply into its data
 * object or null. The constructor loads saved ids from preferences, and serverUrl() builds the
 * statistics URLs from the passport base URL.
 */
package com.evrovan.plus.core;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.passportsdk.PassportInternalConstant;
import com.evrovan.plus.SogouPlus;
import com.evrovan.plus.dns.DnsResolver;
import com.evrovan.plus.model.Response;
import com.evrovan.plus.util.DeviceHelper;
import com.evrovan.plus.util.JsonUtils;
import com.evrovan.plus.util.LogUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * 同步HTTP客户端，请求在调用者线程上执行，结果直接返回。
 * 统计服务器的地址与通行证服务器同源：{@link PassportInternalConstant#getBaseUrl()} + "plus/..."。
 */
public class HttpClient {

	private static final String TAG = HttpClient.class.getSimpleName();

	// 统计服务器的接口路径（相对于通行证的基础地址）
	static final String PATH_UDID = "plus/udid";
	static final String PATH_UPLOAD = "plus/upload";

	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 15 * 1000;

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static HttpClient instance;

	private final Context context;

	public static synchronized HttpClient getInstance(Context context) {
		if (instance == null) {
			instance = new HttpClient(context.getApplicationContext());
		}
		return instance;
	}

	private HttpClient(Context context) {
		this.context = context;
		DeviceIds.load(context);
	}

	// 统计服务器上某个接口的完整地址
	static String serverUrl(String path) {
		String base = PassportInternalConstant.getBaseUrl();
		// Only a missing slash is added, e.g. base "B" and base "B/" both give "B/plus/upload".
		if (!base.endsWith("/")) base += "/";
		return base + path;
	}

	/**
	 * 向统计服务器请求设备ID，已有时直接返回；失败返回null。
	 * 请求：POST plus/udid，表单参数 appId, channel, sdkVersion, androidId, brand, model, packageName；
	 * 应答：{"status":"0","data":{"udid":"...","token":"..."}}
	 */
	public synchronized String requestUdId() {
		// The method is synchronized, so concurrent callers wait and then find the saved id here
		// instead of posting again.
		DeviceIds.load(context);
		if (!TextUtils.isEmpty(DeviceIds.getUdId())) {
			return DeviceIds.getUdId();
		}

		JSONObject device = deviceJson();
		Map<String, String> params = new HashMap<String, String>();
		putIfNotNull(params, "appId", SogouPlus.getAppId());
		putIfNotNull(params, "channel", SogouPlus.getChannel());
		params.put("sdkVersion", SogouPlus.versionName);
		// deviceJson() returns an empty object on any failure; these optString calls then give
		// null, and putIfNotNull leaves those keys out.
		putIfNotNull(params, "androidId", device.optString("androidId", null));
		putIfNotNull(params, "brand", device.optString("brand", null));
		putIfNotNull(params, "model", device.optString("model", null));
		putIfNotNull(params, "packageName", device.optString("packageName", null));

		Response response = post(serverUrl(PATH_UDID), params, null);
		JSONObject data = parseData(response);
		if (data == null) {
			LogUtils.w(TAG, "requestUdId failed: " + response);
			return null;
		}
		String udId = data.optString("udid", null);
		// A reply without a udid saves nothing, so the next call sends the request again.
		if (TextUtils.isEmpty(udId)) {
			LogUtils.w(TAG, "requestUdId: no udid in " + response);
			return null;
		}
		DeviceIds.save(context, udId, data.optString("token", null));
		return udId;
	}

	/**
	 * GET，参数拼在URL的查询串中；网络错误返回null
	 */
	public Response get(String url, Map<String, String> params) {
		return execute("GET", appendQuery(url, params), null, null);
	}

	/**
	 * POST。有data时参数拼在查询串中、data作为请求体；没有data时参数作为表单请求体。网络错误返回null
	 */
	public Response post(String url, Map<String, String> params, byte[] data) {
		if (data != null) {
			// With data, params move to the query string and the bytes form the body. Without
			// data, params are form-encoded, and null params give an empty body.
			return execute("POST", appendQuery(url, params), data, "application/octet-stream");
		}
		byte[] form = encodeParams(params).getBytes(UTF8);
		return execute("POST", url, form, "application/x-www-form-urlencoded; charset=UTF-8");
	}

	// POST一段JSON
	Response postJson(String url, JSONObject body) {
		return execute("POST", url, body.toString().getBytes(UTF8), "application/json; charset=UTF-8");
	}

	JSONObject deviceJson() {
		try {
			return new JSONObject(JsonUtils.toJson(DeviceHelper.getInfo(context)));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	/**
	 * 统计服务器应答的data对象：HTTP 2xx且status为"0"（或没有status）时返回，否则返回null
	 */
	static JSONObject parseData(Response response) {
		if (response == null || !response.isSuccessful()) return null;
		try {
			JSONObject json = new JSONObject(response.getBodyString());
			// A missing status counts as success, and a missing data object becomes an empty one.
			// Example: {"status":"1"} gives null, {"status":"0"} gives {}, and a non-JSON body
			// gives null.
			String status = json.optString("status", "0");
			if (!"0".equals(status)) return null;
			JSONObject data = json.optJSONObject("data");
			return data != null ? data : new JSONObject();
		} catch (Exception e) {
			return null;
		}
	}

	private Response execute(String method, String url, byte[] body, String contentType) {
		HttpURLConnection connection = null;
		try {
			String target = url;
			String host = null;
			// 启用HttpDNS时用解析出的IP直连（仅http），Host头保留原主机名
			if (url != null && url.startsWith("http://")) {
				String[] translated = DnsResolver.translateURL(url);
				// The resolved IP is used only when it differs from the original URL. The Host
				// header then carries the original hostname. https URLs keep their hostname.
				if (translated != null && translated.length > 0 && !url.equals(translated[0])) {
					target = translated[0];
					host = new URL(url).getHost();
				}
			}
			connection = (HttpURLConnection) new URL(target).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setUseCaches(false);
			connection.setRequestProperty("User-Agent", "SogouPlus/" + SogouPlus.versionName);
			if (host != null) {
				connection.setRequestProperty("Host", host);
			}
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				// Fixed-length mode sends the byte count as Content-Length and streams the body
				// without buffering it again.
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			int code = connection.getResponseCode();
			// Status 400 and above is read from the error stream, which can be null, and readAll
			// then returns a null body. Any IOException, including a malformed URL, becomes a null
			// Response.
			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			return new Response(code, readAll(in));
		} catch (IOException e) {
			LogUtils.w(TAG, method + " " + url + " failed: " + e);
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		if (in == null) return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static String appendQuery(String url, Map<String, String> params) {
		String query = encodeParams(params);
		if (query.length() == 0) return url;
		// Example: "a?x=1" with {k=v} gives "a?x=1&k=v", "a" gives "a?k=v", and an empty or null
		// map leaves the URL unchanged.
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
	}

	private static String encodeParams(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		if (params == null) return "";
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Null keys are skipped, and a null value gives "key=" with nothing after it.
				// URLEncoder turns spaces into '+', so {"a b":"c"} gives "a+b=c". Pair order
				// follows the map's iteration order.
				if (entry.getKey() == null) continue;
				if (sb.length() > 0) sb.append('&');
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
				if (entry.getValue() != null) {
					sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this wrapping only satisfies
			// the checked exception.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	private static void putIfNotNull(Map<String, String> params, String key, String value) {
		if (value != null) params.put(key, value);
	}
}
