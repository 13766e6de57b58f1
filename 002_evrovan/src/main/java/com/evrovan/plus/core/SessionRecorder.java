/*
 * Keeps one analytics session alive across calls and process restarts, and turns page, event and
 * log calls into JSON records handed to EventUploader. touchSession decides whether the session
 * has expired. When it has, it writes a session_end for the old session and a session_start for
 * the new one, and on every call it persists the id, start time and last-active time to
 * preferences. recordResume and recordPause track the single foreground page, which keeps the
 * session from timing out. Every record is stamped by newRecord with the current id, so records
 * made before any session exists carry a null session.
 */
package com.evrovan.plus.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrovan.plus.SogouPlus;
import com.evrovan.plus.util.LogUtils;
import com.evrovan.plus.util.PrefsUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

/**
 * 会话与页面、事件、日志的记录器。
 * 超过{@link SogouPlus#getSessionTimeout()}没有活动（且没有处于前台的页面）时，下一次活动开始新的会话，
 * 并为上一个会话记一条结束记录。记录交给{@link EventUploader}保存和上报，每条都带当前会话ID（"session"）和时间（"time"）。
 */
public class SessionRecorder {

	private static final String TAG = SessionRecorder.class.getSimpleName();

	/**
	 * Preference keys; both times are stored as strings, so the constructor reads them back
	 * through parseLong, which gives 0 for a missing or malformed value.
	 */
	private static final String KEY_SESSION_ID = "sessionId";
	private static final String KEY_SESSION_START = "sessionStart";
	private static final String KEY_SESSION_LAST = "sessionLast";

	private static SessionRecorder instance;

	private final Context context;

	// 当前会话
	private String sessionId;
	private long sessionStart;
	/**
	 * Milliseconds of the latest activity and the reference point for the timeout; it only moves
	 * forward, except when a new session resets it.
	 */
	private long lastActive;

	// 当前处于前台的页面
	private String resumedPage;
	/**
	 * Pairs with resumedPage; a null resumedPage means no page is in front, the only state in
	 * which the timeout can end a session.
	 */
	private long resumeTime;

	public static synchronized SessionRecorder getInstance(Context context) {
		if (instance == null) {
			// Keeps the application context so the singleton does not hold on to an Activity.
			instance = new SessionRecorder(context.getApplicationContext());
		}
		return instance;
	}

	private SessionRecorder(Context context) {
		this.context = context;
		// 进程重启后接着上次的会话判断是否超时
		SharedPreferences prefs = PrefsUtils.getPreferences(context);
		sessionId = prefs.getString(KEY_SESSION_ID, null);
		sessionStart = parseLong(prefs.getString(KEY_SESSION_START, null));
		// After a restart, the restored lastActive lets the first touchSession end the previous
		// session if the gap was too long; with nothing stored, sessionId is null and a new
		// session starts anyway.
		lastActive = parseLong(prefs.getString(KEY_SESSION_LAST, null));
	}

	public synchronized void touchSession(Context context, long time) {
		// With a 30000 ms timeout and lastActive 100000, time 125000 keeps the session and time
		// 131000 ends it; while a page is resumed, even 500000 keeps it.
		boolean expired = sessionId == null
				|| (resumedPage == null && time - lastActive > SogouPlus.getSessionTimeout());
		if (expired) {
			if (sessionId != null) {
				// The end record must be built before sessionId is replaced so it carries the old
				// id; it uses the old lastActive, so the duration leaves out the idle gap.
				JSONObject end = newRecord("session_end", lastActive);
				put(end, "duration", lastActive - sessionStart);
				save(end);
			}
			sessionId = UUID.randomUUID().toString();
			sessionStart = time;
			lastActive = time;
			save(newRecord("session_start", time));
			LogUtils.d(TAG, "new session " + sessionId);
		} else if (time > lastActive) {
			lastActive = time;
		}
		// Saved on every call, not only for a new session, so a restart sees the latest activity;
		// apply writes to disk asynchronously.
		SharedPreferences.Editor editor = PrefsUtils.getPreferences(this.context).edit();
		editor.putString(KEY_SESSION_ID, sessionId);
		editor.putString(KEY_SESSION_START, String.valueOf(sessionStart));
		editor.putString(KEY_SESSION_LAST, String.valueOf(lastActive));
		editor.apply();
	}

	// 页面进入前台，页面名为传入的Activity类名
	public synchronized void recordResume(Context context, long time) {
		// Only one foreground page is tracked, so a second resume without a pause replaces the
		// first.
		resumedPage = pageName(context);
		resumeTime = time;
		JSONObject record = newRecord("page_start", time);
		put(record, "page", resumedPage);
		save(record);
	}

	// 页面离开前台，带上在前台的时长（毫秒）
	public synchronized void recordPause(Context context, long time) {
		String page = pageName(context);
		JSONObject record = newRecord("page_end", time);
		put(record, "page", page);
		// Example: resume at 1000 and pause of the same Activity at 4500 give 3500; a pause for a
		// different page, or with none resumed, gives 0.
		put(record, "duration", page.equals(resumedPage) ? time - resumeTime : 0L);
		save(record);
		// Clearing the page lets the idle timeout count from this pause.
		resumedPage = null;
		if (time > lastActive) lastActive = time;
	}

	/**
	 * Not synchronized; only the session id read inside newRecord is locked.
	 */
	public void recordEvent(Context context, String eventId, long time) {
		JSONObject record = newRecord("event", time);
		put(record, "eventId", eventId);
		save(record);
	}

	// 属性值一律按字符串上报，值为null的属性被忽略
	public void recordEventWithAttribs(Context context, String eventId, Map<String, ?> attribs, long time) {
		JSONObject record = newRecord("event", time);
		put(record, "eventId", eventId);
		JSONObject json = new JSONObject();
		if (attribs != null) {
			for (Map.Entry<String, ?> entry : attribs.entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					// Entries with a null key are dropped as well, and null attribs gives an empty
					// attribs object; a value 3 is sent as "3".
					put(json, entry.getKey(), String.valueOf(entry.getValue()));
				}
			}
		}
		put(record, "attribs", json);
		save(record);
	}

	// level为android.util.Log的级别
	public void recordLog(Context context, int level, String tag, String msg, long time) {
		JSONObject record = newRecord("log", time);
		put(record, "level", level);
		put(record, "tag", tag);
		put(record, "msg", msg);
		save(record);
	}

	synchronized String getSessionId() {
		return sessionId;
	}

	/**
	 * Synchronized so the session id is read consistently while touchSession may be replacing it.
	 */
	private synchronized JSONObject newRecord(String type, long time) {
		JSONObject record = new JSONObject();
		put(record, "type", type);
		put(record, "time", time);
		put(record, "session", sessionId);
		return record;
	}

	private void save(JSONObject record) {
		EventUploader.getInstance(context).append(record);
	}

	private static String pageName(Context context) {
		return context == null ? "" : context.getClass().getName();
	}

	/**
	 * JSONObject.put throws for a null key or a NaN or infinite number; that is only logged, and
	 * the record is saved without that key.
	 */
	static void put(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			LogUtils.w(TAG, "put " + key + " failed: " + e);
		}
	}

	private static long parseLong(String value) {
		if (value == null) return 0;
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
