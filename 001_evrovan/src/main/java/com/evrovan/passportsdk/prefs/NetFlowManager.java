/*
 * Keeps running byte estimates of HTTP and TCP traffic in persisted counters, through
 * NetFlowPreferences, split by network (Wi-Fi or mobile) and by direction, and decides whether
 * more HTTP traffic is allowed. The add methods read the counter for the current network and write
 * back the sum. The inner monitor clears all eight counters and restamps the start time once a
 * one-day window has passed or the start time lies in the future. checkEnableHttpNetFlow runs that
 * reset check before it compares up plus down HTTP bytes against the limit parsed from
 * DynasticConfigPreferences. getNetFlowJson reports the current counters together with the window
 * start.
 */
package com.evrovan.passportsdk.prefs;

import android.content.Context;

import com.evrovan.passportsdk.util.NetworkUtil;

import org.apache.http.Header;
import org.json.JSONObject;

public class NetFlowManager {

	private Context mContext;
	private static NetFlowManager mInstance;
	private NetFlowPreferences mPreferences;
	private NetFlowMonitor mMonitor;

	private static final String CHARSET = "UTF-8";
	private static final int ONE_HOUR = 60 * 60 * 1000;
	private static final int ONE_DAY = 24 * ONE_HOUR;

	private NetFlowManager(Context context) {
		mContext = context;
		mPreferences = NetFlowPreferences.getInstance(mContext);
		mMonitor = new NetFlowMonitor(mContext);
	}

	/**
	 * Synchronized creation; the first context is kept for the manager, its NetFlowPreferences and
	 * its monitor.
	 */
	public static synchronized NetFlowManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new NetFlowManager(context);
		}
		return mInstance;
	}

	public void addHttpUp(String statusLine, Header[] headers, String data) {
		int len = 4 + 72 + 3; // 估算的上行请求固定开销

		// Each usable header adds its name length plus its value length plus 4, and null entries
		// are skipped; for example, header Host: a.b with status line "GET / HTTP/1.1" and no body
		// gives 79 + (4+3+4) + (14+4) = 108, and all lengths are character counts.
		for (int i = 0; headers != null && i < headers.length; i++) {
			if (headers[i] == null || headers[i].getName() == null
					|| headers[i].getValue() == null) {
				continue;
			}
			len += headers[i].getName().length();
			len += headers[i].getValue().length();
			len += 4;
		}
		if (statusLine != null) {
			len += statusLine.length();
			len += 4;
		}
		if (data != null) {
			len += data.length();
		}

		// Traffic is charged to whichever network is active at the moment of recording.
		boolean isWifi = isWifi(mContext);
		int httpLen = mPreferences.readHttp(isWifi, true);
		mPreferences.writeHTTP(isWifi, true, httpLen + len);
	}

	public void addHttpDown(String statusLine, Header[] headers, String data) {
		// Down traffic gets no fixed overhead, only the header, status-line and body terms used
		// for up traffic.
		int len = 0;
		for (int i = 0; headers != null && i < headers.length; i++) {
			if (headers[i] == null || headers[i].getName() == null
					|| headers[i].getValue() == null) {
				continue;
			}
			len += headers[i].getName().length();
			len += headers[i].getValue().length();
			len += 4;
		}
		if (statusLine != null) {
			len += statusLine.length();
			len += 4;
		}
		if (data != null) {
			len += data.length();
		}

		boolean isWifi = isWifi(mContext);
		int httpLen = mPreferences.readHttp(isWifi, false);
		mPreferences.writeHTTP(isWifi, false, httpLen + len);
	}

	public void addTcpUp(String data) {

		boolean isWifi = isWifi(mContext);
		// TCP counts use the UTF-8 byte length, unlike the HTTP methods, which count characters;
		// null data throws inside the try, so the counter stays unchanged and only a stack trace
		// is printed.
		try {
			mPreferences.writeTCP(isWifi, true, mPreferences.readTcp(isWifi, true)
					+ data.getBytes(CHARSET).length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addTcpDown(String data) {

		boolean isWifi = isWifi(mContext);
		try {
			mPreferences.writeTCP(isWifi, false, mPreferences.readTcp(isWifi, false)
					+ data.getBytes(CHARSET).length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean checkEnableHttpNetFlow(boolean isWifi) {
		return mMonitor.checkEnableHttpNetFlow(isWifi);
	}

	/**
	 * Clears unconditionally and skips the one-day window check.
	 */
	public void resetNetFlow() {
		mMonitor.checkResetNetFlow(true);
	}

	public JSONObject getNetFlowJson() {

		long mobileDownHttp = 0, mobileUpHttp = 0, wifiDownHttp = 0, wifiUpHttp = 0;
		long mobileUpTcp = 0, mobileDownTcp = 0, wifiUpTcp = 0, wifiDownTcp = 0;
		long startTime = 0, nowTime = 0;

		JSONObject newJson = new JSONObject();
		JSONObject localJson = new JSONObject();
		try {
			mobileDownHttp = mPreferences.readHttp(false, false);
			mobileUpHttp = mPreferences.readHttp(false, true);
			wifiDownHttp = mPreferences.readHttp(true, false);
			wifiUpHttp = mPreferences.readHttp(true, true);
			mobileDownTcp = mPreferences.readTcp(false, false);
			mobileUpTcp = mPreferences.readTcp(false, true);
			wifiDownTcp = mPreferences.readTcp(true, false);
			wifiUpTcp = mPreferences.readTcp(true, true);
			startTime = mPreferences.readStartTime();
			nowTime = System.currentTimeMillis();
			localJson.put("mobile_down_http", mobileDownHttp);
			localJson.put("mobile_up_http", mobileUpHttp);
			localJson.put("wifi_down_http", wifiDownHttp);
			localJson.put("wifi_up_http", wifiUpHttp);
			localJson.put("mobile_down_tcp", mobileDownTcp);
			localJson.put("mobile_up_tcp", mobileUpTcp);
			localJson.put("wifi_down_tcp", wifiDownTcp);
			localJson.put("wifi_up_tcp", wifiUpTcp);
			localJson.put("start_time", startTime);
			localJson.put("now_time", nowTime);
			// The counters go in as a JSON string under "data", not as a nested object, so a
			// consumer parses twice; if any put fails, this line is skipped and an empty object is
			// returned.
			newJson.put("data", localJson.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return newJson;
	}

	private boolean isWifi(Context context) {
		boolean isWifi = false;
		String type = NetworkUtil.getNetType(context);
		// Only the exact type string "wifi" counts as Wi-Fi; any other type, including null, is
		// treated as mobile.
		if ("wifi".equals(type)) {
			isWifi = true;
		}
		return isWifi;
	}

	private class NetFlowMonitor {

		private Context moniContext;

		public NetFlowMonitor(Context context) {
			moniContext = context;
		}

		public boolean checkEnableHttpNetFlow(boolean isWifi) {

			boolean result = true;
			checkResetNetFlow(false);

			// wifi/移动网络 分别对流量进行判断
			long httpLen = 0;
			if (isWifi) {
				httpLen = mPreferences.readHttp(true, true)// UP
						+ mPreferences.readHttp(true, false);// DOWN
				// Blocked only when the total strictly exceeds the limit; for example, with the
				// mobile fallback of 100000, 60000 up plus 40000 down still passes, and one more
				// byte fails.
				if (getWifiLimit() < httpLen) {
					result = false;
				}
			} else {
				httpLen = mPreferences.readHttp(false, true)// UP
						+ mPreferences.readHttp(false, false);// DOWN
				if (getMobileLimit() < httpLen) {
					result = false;
				}
			}
			return result;
		}

		public void checkResetNetFlow(boolean isClean) {

			if (isClean) {
				clearNetFlow();
			} else {
				// 超过时间间隔或开始时间晚于当前时间，重置流量监测
				long startTime = mPreferences.readStartTime();
				// A window that started at time t resets once now passes t + 86,400,000 ms; a
				// start later than now, as after the clock moves back, also resets.
				if (startTime + getTimeGap() < System.currentTimeMillis()) {
					clearNetFlow();
				} else if (startTime > System.currentTimeMillis()) {
					clearNetFlow();
				}
			}
		}

		private void clearNetFlow() {
			// wifi/移动网络 HTTP 上行/下行; wifi/移动网络 TCP 上行/下行
			mPreferences.writeHTTP(true, false, 0);
			mPreferences.writeHTTP(true, true, 0);
			mPreferences.writeHTTP(false, false, 0);
			mPreferences.writeHTTP(false, true, 0);
			mPreferences.writeTCP(true, false, 0);
			mPreferences.writeTCP(true, true, 0);
			mPreferences.writeTCP(false, false, 0);
			mPreferences.writeTCP(false, true, 0);
			// Restamping the start time opens a new one-day window for checkResetNetFlow.
			mPreferences.writeStartTime(System.currentTimeMillis());
		}

		private long getTimeGap() {
			return ONE_DAY;
		}

		private int getMobileLimit() {

			int iMobileLimit;
			String StrinMobileLimit = DynasticConfigPreferences.getInstance(
					moniContext).getMobileLimit();

			// A stored value that is not a plain integer makes parseInt throw
			// NumberFormatException, which is caught neither here nor in checkEnableHttpNetFlow.
			iMobileLimit = Integer.parseInt(StrinMobileLimit);
			return iMobileLimit;
		}

		private int getWifiLimit() {

			int iWifiLimit;
			String StrinWifiLimit = DynasticConfigPreferences.getInstance(
					moniContext).getWifiLimit();

			iWifiLimit = Integer.parseInt(StrinWifiLimit);
			return iWifiLimit;
		}
	}
}
