/*
 * Static entry point for analytics. Once manifest metadata supplies an app id and a channel, it
 * builds shared session, upload and HTTP singletons, then records page visits, custom events, logs
 * and exceptions. Most public calls check the global switch, capture the current time, and queue a
 * TaskExecutor task. That task lazily initializes, touches the session, records the item and asks
 * the uploader whether to upload. initialize is synchronized and succeeds at most once, and only
 * after that are the static recorder, uploader and client fields set. When lifecycle callbacks are
 * registered, they drive resume and pause, and the manual onResume/onPause calls do nothing.
 */
package com.evrovan.plus;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.evrovan.plus.core.DeviceIds;
import com.evrovan.plus.core.EventUploader;
import com.evrovan.plus.core.HttpClient;
import com.evrovan.plus.core.SessionRecorder;
import com.evrovan.plus.dns.DnsResolver;
import com.evrovan.plus.model.InvalidFormatException;
import com.evrovan.plus.model.Response;
import com.evrovan.plus.util.DeviceHelper;
import com.evrovan.plus.util.JsonUtils;
import com.evrovan.plus.util.LogUtils;
import com.evrovan.plus.util.MetaDataReader;
import com.evrovan.plus.util.PrefsUtils;
import com.evrovan.plus.util.TaskExecutor;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Map;

public class SogouPlus {

	public static final String versionName = "0.2.4.14";

	private static final String TAG = SogouPlus.class.getCanonicalName();

	// 后台应用ID
	private static String appId;
	// 渠道名
	private static String channel;

	// 搜狗用户ID
	private static String userId;
	// 搜狗通行证ID
	private static String sgId;

	// 是否记录异常信息，默认记录
	private static boolean collectException = true;

	// 应用超过多少时间后台算新的会话
	private static Long sessionTimeout;

	// 数据上报策略
	public static enum ReportStrategy {
		NOT_SET,       // 未设置
		APP_START,     // 启动时
		REALTIME,      // 实时上报
		SET_TIME_INTERVAL; // 设置定时间隔上报

		/**
		 * Matching is exact and case-sensitive against constant names, so "realtime" or null both
		 * yield NOT_SET.
		 */
		public static ReportStrategy fromName(String name) {
			for (ReportStrategy s : values()) {
				if (s.name().equals(name)) {
					return s;
				}
			}
			return NOT_SET;
		}
	}
	/**
	 * Stays NOT_SET until getReportStrategy(Context) replaces it with the manifest value or
	 * APP_START.
	 */
	private static ReportStrategy reportStrategy = ReportStrategy.NOT_SET;

	// 会话记录器
	private static SessionRecorder sessionRecorder;
	// 日志上传器
	private static EventUploader eventUploader;
	// HTTP客户端
	private static HttpClient httpClient;

	// 是否已初始化
	private static boolean initialized;
	// 是否已经注册了活动生命周期回调
	private static boolean lifecycleCallbacksRegistered;
	// 是否捕获未捕获的异常
	private static boolean catchUncaughtExceptions = true;

	/**
	 * Only flips the shared switch; existing singletons and registered callbacks stay in place.
	 */
	public synchronized static void disablePlus() {
		SdkSwitch.setEnabled(false);
	}

	/**
	 * Returns true at once after a prior success, and false for a null context before anything is
	 * loaded. A missing app id or channel throws InvalidFormatException with initialized still
	 * false, so the next call retries the whole sequence. The application context is used so the
	 * Application cast below works and the singletons keep the app-wide object.
	 */
	private synchronized static boolean initialize(Context context) {
		if (initialized) return true;

		if (context == null) return false;
		context = context.getApplicationContext();

		if (TextUtils.isEmpty(loadAppId(context))) {
			LogUtils.e(TAG, "AppId not set, check SOGOUPLUS_APPID in AndroidManifest.xml");
			throw new InvalidFormatException("invalid appId");
		}

		if (TextUtils.isEmpty(loadChannel(context))) {
			LogUtils.e(TAG, "Channel not set, check SOGOUPLUS_CHANNEL in AndroidManifest.xml");
			throw new InvalidFormatException("invalid channel");
		}

		// These lookups never fail initialization; user id and sgId may simply stay null.
		loadUserId(context);
		loadSgId(context);

		sessionRecorder = SessionRecorder.getInstance(context);
		eventUploader = EventUploader.getInstance(context);
		httpClient = HttpClient.getInstance(context);

		LogUtils.d(TAG, JsonUtils.toJson(DeviceHelper.getInfo(context)));

		// 监听应用生命周期（页面切换事件）
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Resume and pause of every activity reach doOnResume/doOnPause from here. If this
			// throws, lifecycleCallbacksRegistered stays false, so manual onResume/onPause keep
			// working.
			try {
				Application app = (Application) context;
				app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
					public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
					public void onActivityStarted(Activity activity) {}

					public void onActivityResumed(Activity activity) {
						SogouPlus.doOnResume(activity);
					}
					public void onActivityPaused(Activity activity) {
						SogouPlus.doOnPause(activity);
					}

					public void onActivityStopped(Activity activity) {}
					public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
					public void onActivityDestroyed(Activity activity) {}
				});

				lifecycleCallbacksRegistered = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Set last, so any throw above leaves the SDK uninitialized and retried later.
		initialized = true;
		return true;
	}

	public synchronized static boolean hasInitialized() {
		// Also true while the switch is off, so callers treat a disabled SDK as ready.
		return !SdkSwitch.isEnabled() || initialized;
	}

	// 应用ID
	public static String getAppId() {
		return appId;
	}

	public static void setAppId(String appId) {
		// parseInt throws NumberFormatException for text such as "12a" or values beyond int range,
		// and appId is then left unchanged.
		Integer.parseInt(appId); // check if all chars are numbers
		SogouPlus.appId = appId;
	}

	private static String loadAppId(Context context) {
		if (TextUtils.isEmpty(appId)) {
			// A result of 0 leaves appId empty, which makes initialize throw.
			int id  = MetaDataReader.getInt(context, "SOGOUPLUS_APPID");
			if(id != 0)
			{
				appId = String.valueOf(id);
			}			
		}
		return appId;
	}

	// 渠道名
	public static String getChannel() {
		return channel;
	}

	public static void setChannel(String channel) {
		// Ignored while the switch is off.
		if(!SdkSwitch.isEnabled())
			return;

		// check if in rules
		if (channel != null && channel.matches("[\\w\\(\\)_-]{1,32}")) {
			// The pattern accepts 1 to 32 word characters, parentheses or hyphens. "store_1"
			// passes, while "a b", null or a 33-character name throws.
			SogouPlus.channel = channel;
		} else {
			throw new InvalidFormatException("invalid channel=" + channel);
		}
	}

	private static String loadChannel(Context context) {
		if (TextUtils.isEmpty(channel)) {
			// A null or badly formed manifest value makes setChannel throw, and that exception
			// propagates out of initialize.
			setChannel(MetaDataReader.getString(context, "SOGOUPLUS_CHANNEL"));
		}
		return channel;
	}

	// 搜狗用户ID
	public static String getUserId() {
		return userId;
	}

	private static String loadUserId(Context context) {
		// Lookup order is memory, then preferences, then the passport class via reflection; a hit
		// from the last step is cached through setUserId.
		if (TextUtils.isEmpty(userId)) {
			userId = PrefsUtils.getPreferences(context).getString("userId", null);
			if (TextUtils.isEmpty(userId)) {
				try {
					// If the class or method is absent, the exception is printed and userId stays
					// null.
					Method m = Class.forName("com.evrovan.passportsdk.LoginManagerFactory").getMethod("getUserId", Context.class);
					String id = (String) m.invoke(null, context);
					if (id != null) {
						setUserId(context, id); // save cache
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return userId;
	}

	public static void setUserId(Context context, String userId) {
		// Empty input clears both memory and the stored preference, so loadUserId cannot reload a
		// stale id.
		if(TextUtils.isEmpty(userId)) {
			SogouPlus.userId = null;
			PrefsUtils.remove(context, "userId");
		} else {
			SogouPlus.userId = userId;
			PrefsUtils.putString(context, "userId", userId);
		}
	}

	// 搜狗通行证ID
	private static void loadSgId(Context context) {
		// Same order as loadUserId: memory, preferences, then the passport class, caching any hit
		// via setSgId.
		if (TextUtils.isEmpty(sgId)) {
			sgId = PrefsUtils.getPreferences(context).getString("sgId", null);
			if (TextUtils.isEmpty(sgId)) {
				try {
					Method m = Class.forName("com.evrovan.passportsdk.util.PreferenceUtil").getMethod("getSgid", Context.class);
					String id = (String) m.invoke(null, context);
					if (id != null) {
						setSgId(context, id); // save cache
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static String getSgId() {
		return sgId;
	}

	public static void setSgId(Context context, String sgId) {
		// Empty input clears both memory and the stored preference, mirroring setUserId.
		if (TextUtils.isEmpty(sgId)) {
			SogouPlus.sgId = null;
			PrefsUtils.remove(context, "sgId");
		} else {
			SogouPlus.sgId = sgId;
			PrefsUtils.putString(context, "sgId", sgId);
		}
	}

	public static String getUdId() {
		return DeviceIds.getUdId();
	}

	public static String getToken()
	{
		return DeviceIds.getToken();
	}

	/**
	 * 请求UdId
	 */
	public static String requestUdId(final Context context) {
		// Queues the usual session touch, then also initializes on the caller's thread. The udid
		// request is made there and its result returned; null comes back when disabled or when
		// initialize returns false.
		if(!SdkSwitch.isEnabled())
			return null;

		// Captured before queueing, so the recorded time is the call time rather than when the
		// task runs.
		final long time = System.currentTimeMillis();
		TaskExecutor.submit(new TaskExecutor.Task() {
			@Override
			public void run() {
				if (SogouPlus.initialize(context)) {
					sessionRecorder.touchSession(context, time);
					eventUploader.checkUpload(time);
				}
			}
		});

		if(initialize(context)) {
			return httpClient.requestUdId();
		} else {
			return null;
		}
	}

	// 获取上报策略
	public static ReportStrategy getReportStrategy() {
		return reportStrategy;
	}

	// 获取上报策略, 如果未设置, 尝试从AndroidManifest.xml获取, 默认为APP_START
	public static ReportStrategy getReportStrategy(Context context) {
		// The manifest is consulted only while NOT_SET, and the result is stored. An unknown name
		// such as "HOURLY" resolves to APP_START and is never re-read.
		if (reportStrategy == ReportStrategy.NOT_SET) {
			String name = MetaDataReader.getString(context, "SOGOUPLUS_REPORT_STRATEGY");
			if (!TextUtils.isEmpty(name)) {
				reportStrategy = ReportStrategy.fromName(name);
			}
			if (reportStrategy == ReportStrategy.NOT_SET) {
				reportStrategy = ReportStrategy.APP_START;
			}
		}
		return reportStrategy;
	}

	// 页面事件
	public static void onCreate(final Context context) {
		if(!SdkSwitch.isEnabled())
			return;

		final long time = System.currentTimeMillis();
		TaskExecutor.submit(new TaskExecutor.Task() {
			@Override
			public void run() {
				if (SogouPlus.initialize(context)) {
					sessionRecorder.touchSession(context, time);
					eventUploader.checkUpload(time);
				}
			}
		});

		// Initializing here as well, on the caller's thread, lets a missing app id or channel
		// throw to the caller.
		initialize(context);
	}

	public static void onResume(Context context) {
		// Skipped when lifecycle callbacks are registered, so each resume is recorded once.
		if (!lifecycleCallbacksRegistered) {
			doOnResume(context);
		}
	}

	public static void onPause(Context context) {
		if (!lifecycleCallbacksRegistered) {
			doOnPause(context);
		}
	}

	public static void doOnResume(final Context context) {
		if(!SdkSwitch.isEnabled())
			return;

		final long time = System.currentTimeMillis();
		TaskExecutor.submit(new TaskExecutor.Task() {
			@Override
			public void run() {
				if (SogouPlus.initialize(context)) {
					sessionRecorder.touchSession(context, time);
					// The session is touched before the resume is recorded and before the upload
					// check, the same order the other handlers use.
					sessionRecorder.recordResume(context, time);
					eventUploader.checkUpload(time);
				}
			}
		});
	}

	public static void doOnPause(final Context context) {
		if(!SdkSwitch.isEnabled())
			return;

		final long time = System.currentTimeMillis();
		TaskExecutor.submit(new TaskExecutor.Task() {
			@Override
			public void run() {
				if (SogouPlus.initialize(context)) {
					sessionRecorder.touchSession(context, time);
					// Pause is recorded with the time captured at the call, after the session
					// touch.
					sessionRecorder.recordPause(context, time);
					eventUploader.checkUpload(time);
				}
			}
		});
	}

	// 返回应用会话超时时间（毫秒）
	public static long getSessionTimeout() {
		// Defaults lazily to 30000 ms when never set.
		if (sessionTimeout == null) {
			sessionTimeout = 30 * 1000L; // 默认30秒
		}
		return sessionTimeout;
	}

	// 设置应用会话超时时间，上限为600（秒）
	public static void setSessionTimeout(int second) {
		// Values are clamped to 600 s, so 900 gives 600000 ms and 45 gives 45000 ms.
		if (second > 600) second = 600;
		sessionTimeout = second * 1000L;
	}

	// 自定义事件
	public static void onEvent(final Context context, final String eventId) {
		if(!SdkSwitch.isEnabled())
			return;

		final long time = System.currentTimeMillis();
		TaskExecutor.submit(new TaskExecutor.Task() {
			@Override
			public void run() {
				if (SogouPlus.initialize(context)) {
					// The id check runs inside the task, so a bad id such as "a b" or a
					// 129-character one throws on the executor thread, not to the caller.
					if (!eventId.matches("[\\w\\(\\)_-]{1,128}")) {
						throw new InvalidFormatException("invalid eventId");
					}
					sessionRecorder.touchSession(context, time);
					sessionRecorder.recordEvent(context, eventId, time);
					eventUploader.checkUpload(time);
				}
			}
		});
	}

	public static void onEvent(final Context context, final String eventId, final Map<String, ?> attribs) {
		if(!SdkSwitch.isEnabled())
			return;

		final long time = System.currentTimeMillis();
		TaskExecutor.submit(new TaskExecutor.Task() {
			@Override
			public void run() {
				if (SogouPlus.initialize(context)) {
					// Same 1 to 128 character rule as the single-argument onEvent; attribs are
					// passed through unchanged.
					if (!eventId.matches("[\\w\\(\\)_-]{1,128}")) {
						throw new InvalidFormatException("invalid eventId");
					}
					sessionRecorder.touchSession(context, time);
					sessionRecorder.recordEventWithAttribs(context, eventId, attribs, time);
					eventUploader.checkUpload(time);
				}
			}
		});
	}

	// 自定义异常
	public static void onException(final Throwable throwable) {
		if(!SdkSwitch.isEnabled())
			return;

		final long time = System.currentTimeMillis();
		// The thread and all stack traces are captured on the calling thread before queueing,
		// because once the task runs they would describe the executor instead.
		final Thread thread = Thread.currentThread();
		final Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();

		TaskExecutor.submit(new TaskExecutor.Task() {
			@Override
			public void run() {
				// A null context means this only succeeds if initialization already happened;
				// otherwise it returns false and nothing is recorded.
				if (SogouPlus.initialize(null)) {
					// Exceptions are tagged with Log.ASSERT and, unlike other handlers, do not
					// touch the session.
					eventUploader.recordException(thread, throwable, stackTraces, time, Log.ASSERT);
					eventUploader.checkUpload(time);
				}
			}
		});
	}

	// 日志
	public static void v(Context context, String tag, String msg) {
		// Every level writes to logcat through LogUtils first, then queues the same message with
		// the matching Log level. Local output happens even when the switch is off.
		LogUtils.v(tag, msg);
		recordLog(context, Log.VERBOSE, tag, msg);
	}

	public static void d(Context context, String tag, String msg) {
		LogUtils.d(tag, msg);
		recordLog(context, Log.DEBUG, tag, msg);
	}

	public static void i(Context context, String tag, String msg) {
		LogUtils.i(tag, msg);
		recordLog(context, Log.INFO, tag, msg);
	}

	public static void w(Context context, String tag, String msg) {
		LogUtils.w(tag, msg);
		recordLog(context, Log.WARN, tag, msg);
	}

	public static void e(Context context, String tag, String msg) {
		LogUtils.e(tag, msg);
		recordLog(context, Log.ERROR, tag, msg);
	}

	private static void recordLog(final Context context, final int level, final String tag, final String msg) {
		// The Log level constant set by v/d/i/w/e is stored alongside tag and message.
		if(!SdkSwitch.isEnabled())
			return;

		final long time = System.currentTimeMillis();
		TaskExecutor.submit(new TaskExecutor.Task() {
			@Override
			public void run() {
				if (SogouPlus.initialize(context)) {
					sessionRecorder.touchSession(context, time);
					sessionRecorder.recordLog(context, level, tag, msg, time);
					eventUploader.checkUpload(time);
				}
			}
		});
	}

	public static Response httpGet(final Context context, final String url, final Map<String, String> params) {
		if(!SdkSwitch.isEnabled())
			return null;

		// Same pattern as requestUdId: the session touch is queued, and the GET runs synchronously
		// on the caller's thread after initialize.
		final long time = System.currentTimeMillis();
		TaskExecutor.submit(new TaskExecutor.Task() {
			@Override
			public void run() {
				if (SogouPlus.initialize(context)) {
					sessionRecorder.touchSession(context, time);
					eventUploader.checkUpload(time);
				}
			}
		});

		if(initialize(context))
			return httpClient.get(url, params);
		else
			return null;
	}

	public static Response httpPost(final Context context, final String url, final Map<String, String> params, final byte[] data) {
		if(!SdkSwitch.isEnabled())
			return null;

		// Like httpGet, but sends the params and the raw body through httpClient.post.
		final long time = System.currentTimeMillis();
		TaskExecutor.submit(new TaskExecutor.Task() {
			@Override
			public void run() {
				if (SogouPlus.initialize(context)) {
					sessionRecorder.touchSession(context, time);
					eventUploader.checkUpload(time);
				}
			}
		});

		if(initialize(context))
			return httpClient.post(url, params, data);
		else
			return null;
	}

	public static String getDeviceBrand(final Context context) {
		if(!SdkSwitch.isEnabled())
			return null;

		// Returns the brand from DeviceHelper after the same queued touch and synchronous
		// initialize.
		final long time = System.currentTimeMillis();
		TaskExecutor.submit(new TaskExecutor.Task() {
			@Override
			public void run() {
				if (SogouPlus.initialize(context)) {
					sessionRecorder.touchSession(context, time);
					eventUploader.checkUpload(time);
				}
			}
		});

		if(initialize(context))
			return DeviceHelper.getInfo(context).getBrand();
		else
			return null;
	}

	// 记录异常信息
	public static void enableCollectException(boolean enabled) {
		// Only stored here; willCollectException exposes it to the rest of the SDK.
		collectException = enabled;
	}

	public static boolean willCollectException() {
		return collectException;
	}

	public static void setCatchUncaughtExceptions(boolean catchUncaughtExceptions) {
		// Only stored here; getCatchExceptionEnabled exposes it.
		SogouPlus.catchUncaughtExceptions = catchUncaughtExceptions;
	}

	public static boolean getCatchExceptionEnabled() {
		return catchUncaughtExceptions;
	}

	// 是否启用HttpDNS解析
	public static void enableHttpDNS(final Context context, final boolean enabled) {
		if(!SdkSwitch.isEnabled())
			return;

		// DnsResolver init and enabling run asynchronously, so getAddrByName or translateURL
		// called right after may run before they finish.
		TaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				DnsResolver.init(context);
				DnsResolver.setEnabled(enabled);
			}
		});
	}

	/**
	 * 根据主机名获取IP地址数组
	 */
	public static String[] getAddrByName(String host) {
		// Delegates directly without checking the switch or initialization.
		return DnsResolver.getAddrByName(host);
	}

	/**
	 * 替换掉URL中的主机名为IP地址
	 */
	public static String[] translateURL(String url) {
		// Delegates directly without checking the switch or initialization.
		return DnsResolver.translateURL(url);
	}

	// 拦截并分析URL，返回 true 表示已处理，否则 false 由开发者继续处理
	@SuppressWarnings("unchecked")
	public static boolean onWebView(Context context, String url) {
		if(!SdkSwitch.isEnabled())
			return false;

		// The scheme match is case-insensitive. Any other URL returns false, so the app handles it
		// itself.
		if (url == null || !url.toUpperCase().startsWith("SOGOUPLUS://")) return false;
		try {
			String[] paths = url.split("\\?", 2);
			String path = paths[0];
			String query = paths.length > 0 ? paths[1] : null;

			paths = path.split("/", 4);
			String action = paths[2];

			// The query is URL-decoded, then parsed as a JSON object such as
			// {"eventId":"buy","attribs":{"k":"v"}}.
			Map<String, Object> params = JsonUtils.fromJson(URLDecoder.decode(query, "UTF-8"), Map.class);
			// Unknown actions match no case and still fall through to return true.
			switch (action.toUpperCase()) {
				case "ONEVENT":
					String eventId = (String) params.get("eventId");
					if (params.containsKey("attribs")) {
						Map<String, String> attribs = (Map<String, String>) params.get("attribs");
						SogouPlus.onEvent(context, eventId, attribs);
					} else {
						SogouPlus.onEvent(context, eventId);
					}
					break;
				case "V":
					SogouPlus.v(context, (String) params.get("tag"), (String) params.get("msg"));
					break;
				case "D":
					SogouPlus.d(context, (String) params.get("tag"), (String) params.get("msg"));
					break;
				case "I":
					SogouPlus.i(context, (String) params.get("tag"), (String) params.get("msg"));
					break;
				case "W":
					SogouPlus.w(context, (String) params.get("tag"), (String) params.get("msg"));
					break;
				case "E":
					SogouPlus.e(context, (String) params.get("tag"), (String) params.get("msg"));
					break;
			}
		} catch (Exception e) {
			// Any split, decode, parse or cast failure is reported as a custom exception, and the
			// URL still counts as handled.
			SogouPlus.onException(e);
		}
		return true;
	}
}
