/*
 * Holds the udid and token from the statistics server in volatile statics. load() fills them from
 * preferences only while the udid is empty, and save() sets memory first and then preferences. A
 * null token removes its key, so a later load() yields null for it.
 */
package com.evrovan.plus.core;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.plus.util.PrefsUtils;

/**
 * 统计服务器分配的设备ID（udid）和令牌（token）。
 * 由{@link HttpClient#requestUdId()}获取并保存在偏好中，获取前为null
 */
public final class DeviceIds {

	static final String KEY_UDID = "udId";
	static final String KEY_TOKEN = "token";

	private static volatile String udId;
	private static volatile String token;

	public static String getUdId() {
		return udId;
	}

	public static String getToken() {
		return token;
	}

	// 从偏好中恢复上次获取的值
	static void load(Context context) {
		if (TextUtils.isEmpty(udId)) {
			udId = PrefsUtils.getPreferences(context).getString(KEY_UDID, null);
			token = PrefsUtils.getPreferences(context).getString(KEY_TOKEN, null);
		}
	}

	static void save(Context context, String newUdId, String newToken) {
		udId = newUdId;
		token = newToken;
		PrefsUtils.putString(context, KEY_UDID, newUdId);
		if (newToken == null) {
			PrefsUtils.remove(context, KEY_TOKEN);
		} else {
			PrefsUtils.putString(context, KEY_TOKEN, newToken);
		}
	}
}
