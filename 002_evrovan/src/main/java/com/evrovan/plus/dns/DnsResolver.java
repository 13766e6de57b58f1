/*
 * Resolves host names to address strings. When enabled, it prefers an HTTP lookup at the passport
 * base URL and falls back to InetAddress. getAddrByName checks the cache first, then queryHttpDns,
 * then querySystemDns; translateURL builds on it to produce one URL per address. The enabled flag
 * and the cache are static and shared by all threads. init stores the context used for the network
 * check, and both init and disabling empty the cache.
 */
package com.evrovan.plus.dns;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.passportsdk.PassportInternalConstant;
import com.evrovan.plus.util.DeviceHelper;
import com.evrovan.plus.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HttpDNS：启用后主机名经统计服务器的解析接口（GET plus/dns?host=...，
 * 应答 {"status":"0","data":{"host":"...","ips":["1.2.3.4"],"ttl":300}}）解析并按ttl缓存，
 * 解析不到或未启用时使用系统DNS。
 */
public final class DnsResolver {

	private static final String TAG = DnsResolver.class.getSimpleName();

	/**
	 * Appended to the base URL after a slash is ensured.
	 */
	static final String PATH_DNS = "plus/dns";

	/**
	 * Applied separately as the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 5 * 1000;
	// 服务器没给ttl时的缓存时间（秒）
	private static final int DEFAULT_TTL = 300;

	/**
	 * Written by init and setEnabled and read by lookup threads without a lock.
	 */
	private static volatile Context appContext;
	private static volatile boolean enabled;

	/**
	 * Keyed by host name; an expired entry stays until a later successful HTTP lookup replaces it
	 * or the cache is cleared.
	 */
	private static final Map<String, Entry> cache = new ConcurrentHashMap<String, Entry>();

	private static class Entry {
		final String[] ips;
		/**
		 * Absolute wall-clock milliseconds.
		 */
		final long expireTime;

		Entry(String[] ips, long expireTime) {
			this.ips = ips;
			this.expireTime = expireTime;
		}
	}

	// 记录应用上下文并清空旧的解析结果
	public static void init(Context context) {
		if (context != null) {
			appContext = context.getApplicationContext();
		}
		// Cleared even when context is null.
		cache.clear();
	}

	public static void setEnabled(boolean enabled) {
		DnsResolver.enabled = enabled;
		if (!enabled) cache.clear();
		LogUtils.d(TAG, "HttpDNS enabled=" + enabled + ", context=" + appContext);
	}

	/**
	 * 主机名解析为IP地址数组；host本身是IP时原样返回；解析失败返回null。会访问网络，不要在主线程调用
	 */
	public static String[] getAddrByName(String host) {
		if (TextUtils.isEmpty(host)) return null;
		// Checked before the enabled flag, so an address literal never triggers a lookup.
		if (isIpAddress(host)) return new String[] { host };

		if (enabled) {
			Entry entry = cache.get(host);
			// An expired entry falls through to a new query; if that query fails, system DNS
			// answers and the stale entry is left in place.
			if (entry != null && entry.expireTime > System.currentTimeMillis()) {
				// A copy, so callers cannot change the cached array.
				return entry.ips.clone();
			}
			entry = queryHttpDns(host);
			if (entry != null) {
				cache.put(host, entry);
				return entry.ips.clone();
			}
		}
		// Reached when disabled or when the HTTP lookup fails; its answer is not cached.
		return querySystemDns(host);
	}

	/**
	 * 把URL中的主机名替换为IP地址，每个解析出的IP对应返回数组中的一个URL（请求时Host头仍用原主机名）。
	 * 未启用HttpDNS、URL不合法或解析失败时返回null
	 */
	public static String[] translateURL(String url) {
		if (!enabled || TextUtils.isEmpty(url)) return null;
		try {
			URL u = new URL(url);
			String host = u.getHost();
			if (TextUtils.isEmpty(host)) return null;
			// An address URL comes back unchanged as a one-element array.
			if (isIpAddress(host)) return new String[] { url };
			String[] ips = getAddrByName(host);
			if (ips == null || ips.length == 0) return null;
			int start = url.indexOf(host);
			String[] urls = new String[ips.length];
			for (int i = 0; i < ips.length; i++) {
				// URL syntax requires brackets around an IPv6 literal.
				String ip = ips[i].indexOf(':') >= 0 ? "[" + ips[i] + "]" : ips[i];
				urls[i] = url.substring(0, start) + ip + url.substring(start + host.length());
			}
			return urls;
		} catch (Exception e) {
			LogUtils.w(TAG, "translateURL " + url + " failed: " + e);
			return null;
		}
	}

	private static Entry queryHttpDns(String host) {
		HttpURLConnection connection = null;
		try {
			String base = PassportInternalConstant.getBaseUrl();
			if (!base.endsWith("/")) base += "/";
			// 没有网络时不必请求
			Context context = appContext;
			// With no stored context, the check is skipped and the request is tried.
			if (context != null && !DeviceHelper.isNetworkAvailable(context)) return null;
			// 解析服务自身的主机名不能再经HttpDNS
			if (host.equals(new URL(base).getHost())) return null;

			URL url = new URL(base + PATH_DNS + "?host=" + URLEncoder.encode(host, "UTF-8"));
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Any non-200 status returns null, leading to the system DNS fallback.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
			} finally {
				in.close();
			}
			JSONObject json = new JSONObject(out.toString("UTF-8"));
			// A missing status counts as "0", which means success.
			if (!"0".equals(json.optString("status", "0"))) return null;
			JSONObject data = json.optJSONObject("data");
			JSONArray array = data == null ? null : data.optJSONArray("ips");
			if (array == null || array.length() == 0) return null;
			List<String> ips = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				// Items that are not strings or do not look like address literals are skipped; if
				// none remain, the method returns null.
				String ip = array.optString(i, null);
				if (ip != null && isIpAddress(ip)) ips.add(ip);
			}
			if (ips.isEmpty()) return null;
			// A missing ttl means 300 s. Example: ttl 60 at time T expires at T+60000. The long
			// multiply keeps large ttls from overflowing, and a ttl of 0 or less expires the entry
			// at once.
			int ttl = data.optInt("ttl", DEFAULT_TTL);
			return new Entry(ips.toArray(new String[ips.size()]), System.currentTimeMillis() + ttl * 1000L);
		} catch (Exception e) {
			LogUtils.w(TAG, "HttpDNS " + host + " failed: " + e);
			return null;
		} finally {
			// Runs on every path after the connection opens, including the early returns.
			if (connection != null) connection.disconnect();
		}
	}

	private static String[] querySystemDns(String host) {
		try {
			InetAddress[] addresses = InetAddress.getAllByName(host);
			String[] ips = new String[addresses.length];
			for (int i = 0; i < addresses.length; i++) {
				ips[i] = addresses[i].getHostAddress();
			}
			return ips;
		} catch (Exception e) {
			LogUtils.w(TAG, "resolve " + host + " failed: " + e);
			return null;
		}
	}

	// IPv4点分十进制或含冒号的IPv6字面量
	private static boolean isIpAddress(String host) {
		// A colon anywhere counts as IPv6; otherwise it needs four dot-separated groups of one to
		// three digits, with no range check on each group.
		if (host.indexOf(':') >= 0) return true;
		return host.matches("\\d{1,3}(\\.\\d{1,3}){3}");
	}
}
