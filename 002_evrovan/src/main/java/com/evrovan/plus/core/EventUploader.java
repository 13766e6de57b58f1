/*
 * Keeps statistic records as one JSON object per line in a file under the app's files directory,
 * and sends them all in one POST when an upload is due. recordException() and the crash handler
 * installed by the constructor build exception records and hand them to append(). checkUpload()
 * decides due-ness from the report strategy, and upload() reads the file, posts it through
 * HttpClient and deletes the file on success. The instance lock guards append() and checkUpload().
 * The last upload time lives in memory and in preferences, so the interval survives restarts.
 */
package com.evrovan.plus.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evrovan.plus.SdkSwitch;
import com.evrovan.plus.SogouPlus;
import com.evrovan.plus.model.Response;
import com.evrovan.plus.util.DeviceHelper;
import com.evrovan.plus.util.LogUtils;
import com.evrovan.plus.util.MetaDataReader;
import com.evrovan.plus.util.PrefsUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 统计记录的保存与上报。
 * 记录以每行一个JSON对象追加到应用files目录下的文件中，按{@link SogouPlus#getReportStrategy(Context)}上报：
 * APP_START 每次进程启动后上报一次；REALTIME 每次有记录都上报；SET_TIME_INTERVAL 距上次上报超过
 * meta-data SOGOUPLUS_REPORT_INTERVAL（秒，默认60）时上报。
 * 上报：POST plus/upload，JSON请求体
 * {"appId","channel","sdkVersion","udid","token","userId","sgId","device":{...},"records":[...]}，
 * 应答 {"status":"0",...} 后删除已上报的记录；失败时保留，下次再报。
 */
public class EventUploader {

	private static final String TAG = EventUploader.class.getSimpleName();

	private static final String FILE_NAME = "sogouplus_records";
	private static final String KEY_LAST_UPLOAD = "lastUploadTime";

	private static final int DEFAULT_REPORT_INTERVAL = 60;
	// 异常记录中每个线程最多保留的栈帧数
	private static final int MAX_FRAMES = 30;

	private static EventUploader instance;

	private final Context context;
	private final File file;

	// 本进程是否已成功上报过（APP_START策略）
	private boolean uploadedSinceStart;
	private long lastUploadTime;

	public static synchronized EventUploader getInstance(Context context) {
		if (instance == null) {
			// Only the application context is kept. Because the constructor installs the crash
			// handler, it is installed once per process.
			instance = new EventUploader(context.getApplicationContext());
		}
		return instance;
	}

	private EventUploader(Context context) {
		this.context = context;
		this.file = new File(context.getFilesDir(), FILE_NAME);
		try {
			// The time is stored as a decimal string. A missing key reads as 0 and an unparsable
			// value falls back to 0, which makes the interval strategy due at its first check.
			lastUploadTime = Long.parseLong(PrefsUtils.getPreferences(context).getString(KEY_LAST_UPLOAD, "0"));
		} catch (NumberFormatException e) {
			lastUploadTime = 0;
		}
		installCrashHandler();
	}

	/**
	 * 记录一个异常（不检查是否已初始化），SogouPlus.enableCollectException(false)时不记录
	 */
	public void recordException(Thread thread, Throwable throwable, Map<Thread, StackTraceElement[]> stackTraces, long time, int level) {
		if (!SogouPlus.willCollectException() || throwable == null) return;

		JSONObject record = new JSONObject();
		SessionRecorder.put(record, "type", "exception");
		SessionRecorder.put(record, "time", time);
		SessionRecorder.put(record, "session", SessionRecorder.getInstance(context).getSessionId());
		SessionRecorder.put(record, "level", level);
		SessionRecorder.put(record, "thread", thread == null ? null : thread.getName());
		SessionRecorder.put(record, "name", throwable.getClass().getName());
		SessionRecorder.put(record, "message", throwable.getMessage());
		StringWriter stack = new StringWriter();
		throwable.printStackTrace(new PrintWriter(stack));
		SessionRecorder.put(record, "stack", stack.toString());
		if (stackTraces != null) {
			JSONObject threads = new JSONObject();
			for (Map.Entry<Thread, StackTraceElement[]> entry : stackTraces.entrySet()) {
				// The crashing thread is skipped because its full trace is already in "stack".
				// Other threads are keyed name#id, e.g. "main#1", so threads with the same name
				// stay apart. Each keeps at most MAX_FRAMES frames.
				if (entry.getKey() == null || entry.getKey() == thread) continue;
				StringBuilder sb = new StringBuilder();
				StackTraceElement[] frames = entry.getValue();
				for (int i = 0; frames != null && i < frames.length && i < MAX_FRAMES; i++) {
					sb.append("at ").append(frames[i]).append('\n');
				}
				SessionRecorder.put(threads, entry.getKey().getName() + "#" + entry.getKey().getId(), sb.toString());
			}
			SessionRecorder.put(record, "threads", threads);
		}
		append(record);
	}

	/**
	 * 按上报策略决定是否现在上报，需要时同步上报（在SogouPlus的工作线程上调用）
	 */
	public synchronized void checkUpload(long time) {
		if (!SdkSwitch.isEnabled()) return;
		if (!file.exists() || file.length() == 0) return;

		boolean due;
		switch (SogouPlus.getReportStrategy(context)) {
			case REALTIME:
				due = true;
				break;
			case SET_TIME_INTERVAL:
				// Math.abs also counts a clock moved backwards as elapsed time. Example: an
				// interval of 60 s gives 60000 ms; with the last upload at 1,000,000, a time of
				// 1,059,999 is not due and 1,060,000 is.
				due = Math.abs(time - lastUploadTime) >= reportInterval() * 1000L;
				break;
			// Any other strategy, APP_START included, uploads only until one upload has succeeded
			// in this process.
			default:
				due = !uploadedSinceStart;
				break;
		}
		if (!due || !DeviceHelper.isNetworkAvailable(context)) return;

		// A failed upload leaves both times unchanged, so the next check tries again with the same
		// records.
		if (upload()) {
			uploadedSinceStart = true;
			lastUploadTime = time;
			PrefsUtils.putString(context, KEY_LAST_UPLOAD, String.valueOf(time));
		}
	}

	// 追加一条记录
	synchronized void append(JSONObject record) {
		Writer writer = null;
		try {
			// The file is opened in append mode for each record; org.json escapes newlines inside
			// strings, so a multi-line stack trace still takes one line.
			writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			writer.write(record.toString());
			writer.write('\n');
		} catch (IOException e) {
			LogUtils.e(TAG, "save record failed: " + e);
		} finally {
			close(writer);
		}
	}

	private boolean upload() {
		HttpClient client = HttpClient.getInstance(context);
		// A missing udid is requested first, but the result is not checked: the body takes
		// whatever DeviceIds holds afterwards.
		if (TextUtils.isEmpty(DeviceIds.getUdId())) {
			client.requestUdId();
		}
		List<String> lines = readLines();
		// An empty list counts as success, so checkUpload() still records an upload time.
		if (lines.isEmpty()) return true;

		JSONArray records = new JSONArray();
		for (String line : lines) {
			try {
				records.put(new JSONObject(line));
			} catch (JSONException e) {
				// A line that is not valid JSON is left out of the batch. Since the whole file is
				// deleted after a successful post, that line is not kept for later.
				LogUtils.w(TAG, "drop bad record: " + line);
			}
		}
		JSONObject body = new JSONObject();
		SessionRecorder.put(body, "appId", SogouPlus.getAppId());
		SessionRecorder.put(body, "channel", SogouPlus.getChannel());
		SessionRecorder.put(body, "sdkVersion", SogouPlus.versionName);
		SessionRecorder.put(body, "udid", DeviceIds.getUdId());
		SessionRecorder.put(body, "token", DeviceIds.getToken());
		SessionRecorder.put(body, "userId", SogouPlus.getUserId());
		SessionRecorder.put(body, "sgId", SogouPlus.getSgId());
		SessionRecorder.put(body, "device", client.deviceJson());
		SessionRecorder.put(body, "records", records);

		Response response = client.postJson(HttpClient.serverUrl(HttpClient.PATH_UPLOAD), body);
		if (HttpClient.parseData(response) == null) {
			LogUtils.w(TAG, "upload failed: " + response);
			return false;
		}
		LogUtils.d(TAG, "uploaded " + records.length() + " records");
		// append与上报同步在本对象上，上报期间没有新记录
		file.delete();
		return true;
	}

	private int reportInterval() {
		// Seconds from the manifest meta-data; zero or a negative value falls back to 60.
		int seconds = MetaDataReader.getInt(context, "SOGOUPLUS_REPORT_INTERVAL");
		return seconds > 0 ? seconds : DEFAULT_REPORT_INTERVAL;
	}

	private List<String> readLines() {
		List<String> lines = new ArrayList<String>();
		if (!file.exists()) return lines;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException e) {
			LogUtils.e(TAG, "read records failed: " + e);
		} finally {
			close(reader);
		}
		return lines;
	}

	private static void close(Closeable closeable) {
		if (closeable == null) return;
		try {
			closeable.close();
		} catch (IOException ignored) {
		}
	}

	/**
	 * SogouPlus.setCatchUncaughtExceptions(true)（默认）时，未捕获的异常在进程退出前记下，
	 * 下次上报时发出；之后交给原来的处理器
	 */
	private void installCrashHandler() {
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				try {
					if (SdkSwitch.isEnabled() && SogouPlus.getCatchExceptionEnabled()) {
						recordException(thread, throwable, Thread.getAllStackTraces(), System.currentTimeMillis(), Log.ASSERT);
					}
				} catch (Throwable t) {
					LogUtils.e(TAG, "record crash failed: " + t);
				}
				// The previous default handler runs even when recording threw, so whatever handler
				// was installed before still gets the exception.
				if (previous != null) {
					previous.uncaughtException(thread, throwable);
				}
			}
		});
	}
}
