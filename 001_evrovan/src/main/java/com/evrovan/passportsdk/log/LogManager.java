/*
 * Records SDK log entries in four local stores (exception, product, interface response and common)
 * and uploads them, along with network-flow data, to the passport report endpoint. Each add* call
 * also copies its entry into the common log and runs checkLog. That may start an upload round,
 * trims the store just touched if it passed its byte limit, and moves an alarm that starts
 * PassportUploadService two hours later. Uploads follow two schedules kept in
 * DynasticConfigPreferences: L (product, netflow, common) runs only on Wi-Fi, and M (exception,
 * response) runs on Wi-Fi or after enough deferred checks. A round counts five finished parts
 * across both schedules before it calls the waiting listener and allows another round.
 */
package com.evrovan.passportsdk.log;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.PassportInternalConstant;
import com.evrovan.passportsdk.http.HttpTransaction;
import com.evrovan.passportsdk.logbase.LevelSDKLog.Level;
import com.evrovan.passportsdk.logbase.TagSDKLog.Tag;
import com.evrovan.passportsdk.prefs.DynasticConfigPreferences;
import com.evrovan.passportsdk.prefs.NetFlowManager;
import com.evrovan.passportsdk.service.PassportUploadService;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.LogUtil;
import com.evrovan.passportsdk.util.MobileUtil;
import com.evrovan.passportsdk.util.NetworkUtil;
import com.evrovan.upd.alex.httprequest.core.HttpRequestConstants;

import org.json.JSONObject;

public class LogManager {
	private static final String TAG = LogManager.class.getSimpleName();
	/**
	 * Byte limits are based on this value: half of it (500,000 bytes) for the exception, product
	 * and response stores, and all of it for the common store.
	 */
	private static final int SIZE_M = 1000 * 1000;

	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

	private static LogManager mInstance;
	private ExceptionLog mExceptionLog;
	private ProductLog mProductLog;
	private InterfaceResponseLog mResponseLog;
	private CommonLog mCommonLog;

	private Context mContext;

	private static final int ONE_HOUR = 60 * 60 * 1000;
	public static final int ONE_DAY = 24 * ONE_HOUR;
	private static final int BUFFER_TIMES_MAX = 3;
	/**
	 * Set while an upload round is open, so nested or repeated checkLog calls do not start a
	 * second round. It is cleared only once mTempFinishCount reaches five.
	 */
	private boolean misUploadFlag;
	/**
	 * The listener passed to the open round. It is called once with a null result when the round
	 * finishes, then dropped.
	 */
	private IResponseUIListener mTempListener;
	/**
	 * Counts the parts of the open round that have finished: three for L (product, netflow,
	 * common) and two for M (exception, response). Each part adds one when it is skipped, found
	 * empty, succeeds or fails; a skipped schedule adds all of its parts at once.
	 */
	private int mTempFinishCount;

	private LogManager(Context context) {
		mContext = context;
		mExceptionLog = new ExceptionLog(context);
		mProductLog = new ProductLog(context);
		mResponseLog = new InterfaceResponseLog(context);
		mCommonLog = new CommonLog(context);
		// The HTTP layer asks for NetFlowManager with a null Context; the first Context is kept there
		// too, so hand it this one before any request runs.
		NetFlowManager.getInstance(context);
	}

	/**
	 * netflow has no local store here; its payload comes from NetFlowManager, so size trimming
	 * ignores it.
	 */
	public enum Type {
		exception, product, response, commlog, netflow
	}

	/**
	 * Synchronized so only one instance is built. The Context from the first call is kept, and
	 * later Contexts are ignored.
	 */
	public static synchronized LogManager getInstance(Context context) {
		if (mInstance == null)
			mInstance = new LogManager(context);
		return mInstance;
	}

	public void addException(String errName, String detail) {
		// The check runs before the append, so trimming is based on the size the store had before
		// this entry.
		checkLog(Type.exception, null);
		mExceptionLog.appendException(errName, detail);
		mCommonLog.setInfo(Level.LEV_M, Tag.Tag_Exception).appendCommon(errName, detail);
	}

	public void addProduct(String page, String detail) {
		System.currentTimeMillis();
		if (PassportInternalConstant.DEBUG) {
			Log.v("TAG", "page:" + page + "   detail:" + detail);
		}
		checkLog(Type.product, null);
		mProductLog.appendProduct(page, detail);
		mCommonLog.setInfo(Level.LEV_L, Tag.Tag_Product).appendCommon(page, detail);
		System.currentTimeMillis();
	}

	public void addResponse(String responseTime, String startTime, String uri, String httpCode, String passportCode) {
		if (PassportInternalConstant.DEBUG) {
			Log.d("TAG", "serverInterface:" + uri + "   time:" + responseTime);
		}
		checkLog(Type.response, null);
		mResponseLog.appendInterfaceResponse(uri, responseTime, httpCode, passportCode, startTime);
		mCommonLog.setInfo(Level.LEV_M, Tag.Tag_Response).appendCommon(uri, responseTime);
	}

	public void addCommon(String method, String detail) {
		if (PassportInternalConstant.DEBUG) {
			Log.v("TAG", "key:" + method + "   value:" + detail);
		}
		checkLog(Type.commlog, null);
		mCommonLog.setInfo(Level.LEV_L, Tag.Tag_Common).appendCommon(method, detail);
	}

	public String getCommon() {
		return mCommonLog.readCommon();
	}

	public String getException() {
		return mExceptionLog.readException();
	}

	public String getResponse() {
		return mResponseLog.readInterfaceResponse();
	}

	public String getProduct() {
		return mProductLog.readProduct();
	}

	/**
	 * Any exception is printed and swallowed so that the add* callers still append their entry. If
	 * the upload check throws, the size check and the alarm reset for this call are skipped.
	 */
	public void checkLog(Type type, IResponseUIListener listener) {
		try {
			// An add* call passes no listener; it must not drop the one a round is waiting to call.
			if (listener != null)
				mTempListener = listener;
			checkLogUpload();
			checkLogSize(type);
			resetAlarm();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void resetAlarm() {
		Intent intent = new Intent(LogManager.class.getSimpleName());
		intent.setClass(mContext, PassportUploadService.class);
		// The fixed request code and FLAG_CANCEL_CURRENT replace any earlier pending intent, so
		// the service starts two hours after the latest check rather than after the first one. RTC
		// does not wake a sleeping device.
		PendingIntent pendingIntent = PendingIntent.getService(mContext, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 2 * ONE_HOUR, pendingIntent);
	}

	private void checkLogSize(Type type) throws Exception {
		String content;
		switch (type) {
		case exception:
			content = mExceptionLog.readException();
			content = cutLogContentSize(type, content);
			if (content != null)
				mExceptionLog.writeException(content);
			break;
		case product:
			content = mProductLog.readProduct();
			content = cutLogContentSize(type, content);
			if (content != null)
				mProductLog.writeProduct(content);
			break;
		case response:
			content = mResponseLog.readInterfaceResponse();
			content = cutLogContentSize(type, content);
			if (content != null)
				mResponseLog.writeInterfaceResponse(content);
			break;
		case commlog:
			content = mCommonLog.readCommon();
			content = cutLogContentSize(type, content);
			if (content != null)
				mCommonLog.writeCommon(content);
			break;
		default:
			break;
		}
	}

	private String cutLogContentSize(Type type, String content) throws Exception {
		// Returns null when nothing should be rewritten, and checkLogSize then leaves the store
		// alone; empty content is also null.
		if (TextUtils.isEmpty(content))
			return null;
		int limit = getSizeLimit(type);
		int lenth = content.getBytes("UTF-8").length;
		// Size is measured in UTF-8 bytes, not characters, so multi-byte text reaches the limit
		// sooner.
		if (lenth > limit) {
			StringBuilder sb = new StringBuilder();
			String[] srcArgs = content.split("\r\n");
			if (srcArgs == null)
				return null;
			for (int i = srcArgs.length / 2; i < srcArgs.length; i++) {
				sb.append(srcArgs[i] + "\r\n");
			}
			// Each kept line keeps its "\r\n", so the next appended entry starts a line of its own.
			return sb.toString();
		}
		return null;
	}

	private int getSizeLimit(Type type) {
		int limit = 0;
		switch (type) {
		case exception:
			limit = SIZE_M / 2;
			break;
		case product:
			limit = SIZE_M / 2;
			break;
		case response:
			limit = SIZE_M / 2;
			break;
		case commlog:
			limit = SIZE_M;
			break;
		default:
			break;
		}
		return limit;
	}

	private void checkLogUpload() {
		if (misUploadFlag) {
			return;
		}
		misUploadFlag = true;
		long current = System.currentTimeMillis();
		long nextTime_L = Long.parseLong(DynasticConfigPreferences.getInstance(mContext).getNextTimeL());
		long nextTime_M = Long.parseLong(DynasticConfigPreferences.getInstance(mContext).getNextTimeM());
		// A stored time more than seven days ahead (7 × 86,400,000 = 604,800,000 ms) is reset to
		// now, so a bad value cannot hold uploads back for longer than that.
		if (current + 7 * ONE_DAY < nextTime_L) {
			DynasticConfigPreferences.getInstance(mContext).writeNextTimeL(current + "");
			nextTime_L = current;
		}
		if (current + 7 * ONE_DAY < nextTime_M) {
			DynasticConfigPreferences.getInstance(mContext).writeNextTimeM(current + "");
			nextTime_M = current;
		}
		// L下时间间隔到,并且wifi才传
		if (current > nextTime_L && NetworkUtil.isWifi(mContext)) {
			uploadLogL();
		} else {
			mCommonLog.setInfo(Level.LEV_L, Tag.Tag_Common).appendCommon(TAG, "checkLogUpload().unUploadLogL");
			mTempFinishCount += 3;
		}
		// M下时间间隔到，并且本次连接wifi传。如果不是wifi,要达到buffer_times_max次连接。
		int bufferTimes = Integer.parseInt(DynasticConfigPreferences.getInstance(mContext).getBufferTimesM());
		// 先看时间，再看连接方式
		if (current < nextTime_M) {
			mTempFinishCount += 2;
			mCommonLog.setInfo(Level.LEV_L, Tag.Tag_Common).appendCommon(TAG, "checkLogUpload().unUploadLogM");
		} else if (!TextUtils.isEmpty(NetworkUtil.getNetType(mContext)) && NetworkUtil.isWifi(mContext)) {
			uploadLogM();
		} else if (!TextUtils.isEmpty(NetworkUtil.getNetType(mContext)) && bufferTimes >= BUFFER_TIMES_MAX) {
			uploadLogM();
		} else {
			mCommonLog.setInfo(Level.LEV_L, Tag.Tag_Common).appendCommon(TAG, "checkLogUpload().unUploadLogM");
			// Deferred checks are counted even when there is no network. Starting from 0, the
			// first three due checks write 1, 2 and 3, and the fourth due check on a connection
			// uploads. A successful M upload writes the count back to 0.
			DynasticConfigPreferences.getInstance(mContext).writeBufferTimesM(bufferTimes + 1 + "");
			mTempFinishCount += 2;
		}
		// Closes the round right away when every part finished synchronously; otherwise the
		// asynchronous callbacks close it later.
		callBackListener();
	}

	private void uploadLogM() {
		String data;
		if (DynasticConfigPreferences.getInstance(mContext).getExceptionEnable()) {
			data = mExceptionLog.readException();
			if (!TextUtils.isEmpty(data)) {
				mCommonLog.setInfo(Level.LEV_L, Tag.Tag_Common).appendCommon(TAG, "uploadLogM().exception");
				getRequest(Type.exception, data).execute();
				// 2 × 3,600,000 / 60 = 120,000 ms, so the next M attempt is held off for two
				// minutes while this request is in flight. On success doOnSucc replaces this with
				// the configured gap; on failure a retry becomes possible after two minutes.
				long nextTime_M = System.currentTimeMillis() + 2 * ONE_HOUR / 60;
				DynasticConfigPreferences.getInstance(mContext).writeNextTimeM(nextTime_M + "");
			} else {
				// An empty store counts as a success, so the next time is pushed out by the
				// configured gap even though nothing was sent.
				doOnSucc(Type.exception, null);
			}
		} else {
			mCommonLog.setInfo(Level.LEV_L, Tag.Tag_Common).appendCommon(TAG, "uploadLogM().unUploadException");
			mTempFinishCount += 1;
		}
		if (DynasticConfigPreferences.getInstance(mContext).getResponseEnable()) {
			data = mResponseLog.readInterfaceResponse();
			if (!TextUtils.isEmpty(data)) {
				mCommonLog.setInfo(Level.LEV_L, Tag.Tag_Common).appendCommon(TAG, "uploadLogM().response");
				getRequest(Type.response, data).execute();
				long nextTime_M = System.currentTimeMillis() + 2 * ONE_HOUR / 60;
				DynasticConfigPreferences.getInstance(mContext).writeNextTimeM(nextTime_M + "");
			} else {
				doOnSucc(Type.response, null);
			}
		} else {
			mCommonLog.setInfo(Level.LEV_L, Tag.Tag_Common).appendCommon(TAG, "uploadLogM().unUploadResponse");
			mTempFinishCount += 1;
		}
	}

	private void uploadLogL() {
		String data;
		if (DynasticConfigPreferences.getInstance(mContext).getProductEnable()) {
			data = mProductLog.readProduct();
			if (!TextUtils.isEmpty(data)) {
				mCommonLog.setInfo(Level.LEV_L, Tag.Tag_Common).appendCommon(TAG, "uploadLogL().product");
				getRequest(Type.product, data).execute();
				long nextTime_L = System.currentTimeMillis() + 2 * ONE_HOUR / 60;
				DynasticConfigPreferences.getInstance(mContext).writeNextTimeL(nextTime_L + "");
			} else {
				doOnSucc(Type.product, null);
			}
		} else {
			mCommonLog.setInfo(Level.LEV_L, Tag.Tag_Common).appendCommon(TAG, "uploadLogL().unUploadProduct");
			mTempFinishCount += 1;
		}
		if (DynasticConfigPreferences.getInstance(mContext).getNetFlowEnable()) {
			// Netflow data is serialized JSON from NetFlowManager rather than a local log file,
			// and it is sent without LogUtil.parseLog.
			data = NetFlowManager.getInstance(mContext).getNetFlowJson().toString();
			if (!TextUtils.isEmpty(data)) {
				mCommonLog.setInfo(Level.LEV_L, Tag.Tag_Common).appendCommon(TAG, "uploadLogL().netFlow");
				getRequest(Type.netflow, data).execute();
				long nextTime_L = System.currentTimeMillis() + 2 * ONE_HOUR / 60;
				DynasticConfigPreferences.getInstance(mContext).writeNextTimeL(nextTime_L + "");
			} else {
				doOnSucc(Type.netflow, null);
			}
		} else {
			mCommonLog.setInfo(Level.LEV_L, Tag.Tag_Common).appendCommon(TAG, "uploadLogL().unUploadNetFlow");
			mTempFinishCount += 1;
		}
		if (DynasticConfigPreferences.getInstance(mContext).getCommLogEnable()) {
			data = mCommonLog.readCommon();
			if (!TextUtils.isEmpty(data)) {
				mCommonLog.setInfo(Level.LEV_L, Tag.Tag_Common).appendCommon(TAG, "uploadLogL().commonLog");
				getRequest(Type.commlog, data).execute();
				long nextTime_L = System.currentTimeMillis() + 2 * ONE_HOUR / 60;
				DynasticConfigPreferences.getInstance(mContext).writeNextTimeL(nextTime_L + "");
			} else {
				doOnSucc(Type.commlog, null);
			}
			// Written false after every attempt, including an empty store, so the common log
			// uploads at most once until this preference is set true again.
			DynasticConfigPreferences.getInstance(mContext).writeCommLogEnable(false);
		} else {
			mCommonLog.setInfo(Level.LEV_L, Tag.Tag_Common).appendCommon(TAG, "uploadLogL().unUploadCommonLog");
			mTempFinishCount += 1;
		}
	}

	private void callBackListener() {
		// Five is the total number of parts across both schedules. Resetting the flag and the
		// count here is what allows checkLogUpload to start another round.
		if (mTempFinishCount >= 5) {
			if (mTempListener != null) {
				mTempListener.onSuccess(null);
				mTempListener = null;
			}
			misUploadFlag = false;
			mTempFinishCount = 0;
		}
	}

	/**
	 * Every request posts asynchronously to the same report URL, and the type parameter picks the
	 * store. ct, client_id and code are added to each one; code is the MD5 of the device instance
	 * id, client id, secret and the same ct value, so the timestamp and the signature match.
	 */
	private HttpTransaction getRequest(Type type, String data) {
		HttpTransaction request = null;
		switch (type) {
		case exception:
			request = new HttpTransaction(mContext, PassportInternalConstant.PASSPORT_URL_REPORT, HttpRequestConstants.HTTP_POST,
					HttpRequestConstants.HTTP_ASYNC, getLogListener(type));
			request.putUrlParam("type", "exception");
			request.putUrlParam("data", LogUtil.parseLog(data).toString());
			break;
		case product:
			request = new HttpTransaction(mContext, PassportInternalConstant.PASSPORT_URL_REPORT, HttpRequestConstants.HTTP_POST,
					HttpRequestConstants.HTTP_ASYNC, getLogListener(type));
			request.putUrlParam("type", "product");
			request.putUrlParam("data", LogUtil.parseLog(data).toString());
			break;
		case response:
			request = new HttpTransaction(mContext, PassportInternalConstant.PASSPORT_URL_REPORT, HttpRequestConstants.HTTP_POST,
					HttpRequestConstants.HTTP_ASYNC, getLogListener(type));
			request.putUrlParam("type", "interface");
			request.putUrlParam("data", LogUtil.parseLog(data).toString());
			break;
		case commlog:
			request = new HttpTransaction(mContext, PassportInternalConstant.PASSPORT_URL_REPORT, HttpRequestConstants.HTTP_POST,
					HttpRequestConstants.HTTP_ASYNC, getLogListener(type));
			request.putUrlParam("type", "debuglog");
			request.putUrlParam("data", LogUtil.parseLog(data).toString());
			break;
		case netflow:
			request = new HttpTransaction(mContext, PassportInternalConstant.PASSPORT_URL_REPORT, HttpRequestConstants.HTTP_POST,
					HttpRequestConstants.HTTP_ASYNC, getLogListener(type));
			request.putUrlParam("type", "netflow");
			request.putUrlParam("data", data);
			break;
		default:
			break;
		}
		long currentTime = System.currentTimeMillis();
		request.putUrlParam("ct", currentTime + "");
		request.putUrlParam("client_id", CLIENT_ID);
		request.putUrlParam(
				"code",
				CommonUtil.String2MD5(MobileUtil.getInstanceId(mContext) + CLIENT_ID
						+ CLIENT_SECRET + currentTime));
		request.setMonitorFlag(true);
		return request;
	}

	/**
	 * Each request gets its own listener that remembers its type, so the callback can reschedule
	 * and clear the right store.
	 */
	private IResponseUIListener getLogListener(final Type type) {
		return new IResponseUIListener() {
			@Override
			public void onSuccess(JSONObject result) {
				doOnSucc(type, result);
			}

			@Override
			public void onFail(int errcode, String result) {
				doOnFail(errcode, result);
			}
		};
	}

	/**
	 * Sets the next time for the type's schedule to now plus the stored gap: M for exception and
	 * response, L for the rest. It then empties that store, so entries appended while the request
	 * was in flight are also removed. Netflow has no local store to clear.
	 */
	private void doOnSucc(Type type, JSONObject result) {
		long nextTime;
		switch (type) {
		case exception:
			nextTime = Long.parseLong(DynasticConfigPreferences.getInstance(mContext).getTimeGapM())
					+ System.currentTimeMillis();
			DynasticConfigPreferences.getInstance(mContext).writeNextTimeM(nextTime + "");
			// 清掉缓存次数
			DynasticConfigPreferences.getInstance(mContext).writeBufferTimesM("0");
			// 传完就删掉本地数据
			mExceptionLog.writeException("");
			break;
		case product:
			nextTime = Long.parseLong(DynasticConfigPreferences.getInstance(mContext).getTimeGapL())
					+ System.currentTimeMillis();
			DynasticConfigPreferences.getInstance(mContext).writeNextTimeL(nextTime + "");
			mProductLog.writeProduct("");
			break;
		case response:
			nextTime = Long.parseLong(DynasticConfigPreferences.getInstance(mContext).getTimeGapM())
					+ System.currentTimeMillis();
			DynasticConfigPreferences.getInstance(mContext).writeNextTimeM(nextTime + "");
			// 清掉缓存次数
			DynasticConfigPreferences.getInstance(mContext).writeBufferTimesM("0");
			// 传完就删掉本地数据
			mResponseLog.writeInterfaceResponse("");
			break;
		case commlog:
			nextTime = Long.parseLong(DynasticConfigPreferences.getInstance(mContext).getTimeGapL())
					+ System.currentTimeMillis();
			DynasticConfigPreferences.getInstance(mContext).writeNextTimeL(nextTime + "");
			// 传完就删掉本地数据
			mCommonLog.writeCommon("");
			break;
		case netflow:
			nextTime = Long.parseLong(DynasticConfigPreferences.getInstance(mContext).getTimeGapL())
					+ System.currentTimeMillis();
			DynasticConfigPreferences.getInstance(mContext).writeNextTimeL(nextTime + "");
			break;
		default:
			break;
		}
		// Counting happens after the preference writes and before the log line, so a round that
		// closes here already sees the new schedule.
		mTempFinishCount += 1;
		callBackListener();
		if (result != null) {
			mCommonLog.setInfo(Level.LEV_L, Tag.Tag_Common).appendCommon(TAG, "upload-succ,result:" + result.toString());
		}
	}

	/**
	 * A failure leaves the store and the short two-minute next time in place, so the data is sent
	 * again on a later due check; it still counts toward closing the round.
	 */
	private void doOnFail(int errcode, String result) {
		mTempFinishCount += 1;
		callBackListener();
		mCommonLog.setInfo(Level.LEV_L, Tag.Tag_Common).appendCommon(TAG, "upload-fail:code:" + errcode + "  msg:" + result);
	}

}
