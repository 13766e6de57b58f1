/*
 * Builds and sends one HTTP GET, POST or download request over Apache HttpClient, with a
 * per-instance client and retry handler set up in the constructor. Callers set the mode, method,
 * URL and callback at construction, then fill header and parameter holders, then call execute. For
 * GET and download the content parameters are packed into the URL; for POST the other parameters
 * go into the URL and the content parameters become the body. Asynchronous requests run on one
 * pool of three threads shared by all instances, and synchronous ones run on the calling thread
 * through a sync handler.
 */
package com.evrovan.upd.alex.httprequest.core;

import com.evrovan.passportsdk.http.ResponseLogEntity;
import com.evrovan.passportsdk.http.StatsRecorder;
import com.evrovan.passportsdk.prefs.NetFlowManager;
import com.evrovan.upd.alex.httprequest.handler.HttpRequestAsyncHandler;
import com.evrovan.upd.alex.httprequest.handler.HttpRequestResendHandler;
import com.evrovan.upd.alex.httprequest.handler.HttpRequestSyncHandler;
import com.evrovan.upd.alex.httprequest.params.HttpRequestContentParams;
import com.evrovan.upd.alex.httprequest.params.HttpRequestHeaderParams;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;
import org.apache.http.util.EntityUtils;

public class HttpRequest {

	// 线程池
	private static final int threadCount = 3;
	/**
	 * Names pool threads "HttpRequest #1", "#2" and so on, at priority one below normal.
	 */
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "HttpRequest #"
					+ mCount.getAndIncrement());
			thread.setPriority(Thread.NORM_PRIORITY - 1);
			return thread;
		}
	};
	/**
	 * Static, so at most three asynchronous requests run at once across every instance; further
	 * ones wait in the pool's queue.
	 */
	private static final Executor executor = Executors.newFixedThreadPool(
			threadCount, sThreadFactory);

	private HttpRequestHeaderParams mHeaderParams;
	private HttpRequestContentParams mContentParams;
	private HttpRequestContentParams mOtherParams;

	private AbstractHttpClient mHttpClient;
	private HttpContext mHttpClientContext;

	private int mRequestMode;
	private int mRequestMethod;
	private String mUrl;
	/**
	 * Ten seconds, used for the connect, socket read and connection-manager wait timeouts.
	 */
	private int timeOut = 10 * 1000;
	private int routeCount = 5;
	private int socketBuffer = 8192;
	private static String ENCODING = "UTF-8";
	private HttpRequestCallback mCallback;
	private HttpRequestAsyncHandler mAsyncHandler;
	private HttpRequestSyncHandler mSyncHandler;
	private HttpRequestResendHandler mResendHandler;
	private ResponseLogEntity mResponseLogEntity;

	/**
	 * 
	 * @param mRequestMode
	 *            确定是异步还是同步的 提供retry方法
	 * @param mRequestMethod
	 *            确定是post还是get的
	 * @param mCallback
	 *            回调函数
	 * @param mUrl
	 *            需要请求的URL
	 */
	public HttpRequest(int mRequestMode, int mRequestMethod, String mUrl,
			HttpRequestCallback mCallback) {
		this.mRequestMethod = mRequestMethod;
		this.mRequestMode = mRequestMode;
		this.mUrl = mUrl;
		if (!this.mUrl.startsWith("http")) {
			this.mUrl = "http://" + this.mUrl;
		}
		// A null callback is replaced by the default implementation so the handlers always have
		// one to call.
		if (mCallback == null) {
			this.mCallback = new HttpRequestCallbackImpl();
		} else {
			this.mCallback = mCallback;
		}
		inits();
	}

	/**
	 * Works on a constructed request because inits creates the resend handler; the value is the
	 * handler's maximum retry count.
	 */
	public HttpRequest setRetryTimes(int retryTimes) {
		mResendHandler.setMaxCount(retryTimes);
		return this;
	}

	/**
	 * For netflow monitor
	 * 
	 * @param mResponseLogEntity
	 * @return HttpRequest
	 */
	public HttpRequest setResponseEntity(ResponseLogEntity mResponseLogEntity) {
		this.mResponseLogEntity = mResponseLogEntity;
		return this;
	}

	/**
	 * setResponseEntity for callers that hold a StatsRecorder.
	 */
	public HttpRequest setStatistics(StatsRecorder statsRecorder) {
		return setResponseEntity(statsRecorder);
	}

	public HttpRequestHeaderParams getmHeaderParams() {
		return mHeaderParams;
	}

	public HttpRequestContentParams getmContentParams() {
		return mContentParams;
	}

	public HttpRequestContentParams getOtherParams() {
		return mOtherParams;
	}

	/**
	 * Each instance gets its own connection manager and client: at most 5 connections per route
	 * and 10 in total, with HTTP/1.1 and no Nagle delay.
	 */
	private void inits() {
		mHeaderParams = new HttpRequestHeaderParams();
		mContentParams = new HttpRequestContentParams();
		mOtherParams = new HttpRequestContentParams();
		// httpclient初始化的内容
		HttpParams httpParameters = new BasicHttpParams();
		ConnManagerParams.setTimeout(httpParameters, timeOut);
		ConnManagerParams.setMaxConnectionsPerRoute(httpParameters,
				new ConnPerRouteBean(routeCount));
		ConnManagerParams.setMaxTotalConnections(httpParameters, 10);
		HttpConnectionParams.setSoTimeout(httpParameters, timeOut);
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);
		HttpConnectionParams
				.setSocketBufferSize(httpParameters, socketBuffer);
		HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);

		// 设置http和https访问
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));

		// If the https scheme cannot be registered the error is only printed, and https URLs will
		// then fail when executed.
		try {
			schemeRegistry.register(new Scheme("https",
					SSLSocketFactory.getSocketFactory(),
					443));
		} catch (Exception e) {
			e.printStackTrace();
		}

		ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(
				httpParameters, schemeRegistry);
		mResendHandler = new HttpRequestResendHandler();
		mHttpClient = new DefaultHttpClient(connectionManager, httpParameters);
		mHttpClient.setHttpRequestRetryHandler(mResendHandler);
		mHttpClientContext = new SyncBasicHttpContext(
				new BasicHttpContext());
		// Default headers go into the same holder as caller headers, so setHeaders replacing the
		// map would drop them.
		addDefaultHeaders();
	}

	private void addDefaultHeaders() {
		mHeaderParams.addHeaderParams("accept-charset", "utf-8");
		mHeaderParams.addHeaderParams("user-agent", "com.evrovan.upd.sdk");
	}

	private void addHeaders(HttpRequestBase mRequest) {
		Iterator<String> iter = mHeaderParams.getmParams().keySet().iterator();
		String key, value;
		while (iter.hasNext()) {
			key = iter.next();
			value = mHeaderParams.getmParams().get(key);
			// Headers with a null or empty value are skipped rather than sent empty.
			if (value == null || value.equals(""))
				continue;
			mRequest.addHeader(key, value);
		}
	}

	public void addHeader(String key, String value) {
		mHeaderParams.addHeaderParams(key, value);
	}

	public void setHeaders(HashMap<String, String> map) {
		mHeaderParams.setmParams(map);
	}

	public void setOtherParams(HashMap<String, String> map) {
		this.mOtherParams.setMap(map);
	}

	public void addOtherParamsText(String name, String mValue) {
		mOtherParams.addTextParams(name, mValue);
	}

	public void addOtherParamsFile(String name, File mFile) {
		mOtherParams.addFileParams(name, mFile);
	}

	public void setParams(HashMap<String, String> map) {
		this.mContentParams.setMap(map);
	}

	public void addParamsText(String name, String mValue) {
		mContentParams.addTextParams(name, mValue);
	}

	public void addParamsFile(String name, File mFile) {
		mContentParams.addFileParams(name, mFile);
	}

	/**
	 * 决定了请求是post还是get
	 */
	public void execute() {
		// mUrl is overwritten with the packed URL, so the final URL, parameters included, is what
		// the log entity and request see.
		switch (mRequestMethod) {
		case HttpRequestConstants.HTTP_GET:
			mUrl = mContentParams.packTextParams(mUrl);
			if (mResponseLogEntity != null) {
				mResponseLogEntity.setUrl(mUrl);
			}
			HttpGet mGet = new HttpGet(mUrl + "");
			addHeaders(mGet);
			// Only asynchronous GET and POST are reported to the net flow manager; synchronous
			// ones and downloads are not.
			if (mRequestMode == HttpRequestConstants.HTTP_ASYNC) {
				// For netflow monitor
				NetFlowManager.getInstance(null).addHttpUp(
						mGet.getRequestLine().toString(),
						mGet.getAllHeaders(), null);
				mAsyncHandler = new HttpRequestAsyncHandler(mHttpClient,
						mHttpClientContext, mCallback, mGet, mRequestMethod);
				mAsyncHandler.setResponseEntity(mResponseLogEntity)
						.executeOnExecutor(executor, mGet);
			} else {
				mSyncHandler = new HttpRequestSyncHandler(mHttpClient,
						mHttpClientContext, mCallback, mGet, mRequestMethod);
				mSyncHandler.execute();
			}
			break;
		case HttpRequestConstants.HTTP_POST:
			mUrl = mOtherParams.packTextParams(mUrl);
			if (mResponseLogEntity != null) {
				mResponseLogEntity.setUrl(mUrl);
			}
			HttpPost mPost = new HttpPost(mUrl + "");
			addHeaders(mPost);

			HttpEntity mEntity = parseParamsToEntity(mContentParams);
			// A second entity is built from the same parameters just to be read into a string for
			// the net flow log, leaving mEntity to be sent.
			HttpEntity tempReqEntity = parseParamsToEntity(mContentParams);
			mPost.setEntity(mEntity);
			if (mRequestMode == HttpRequestConstants.HTTP_ASYNC) {
				// For netflow monitor
				try {
					NetFlowManager.getInstance(null).addHttpUp(
							mPost.getRequestLine().toString(),
							mPost.getAllHeaders(),
							EntityUtils.toString(tempReqEntity, ENCODING));
				} catch (Exception e) {
					e.printStackTrace();
				}
				mAsyncHandler = new HttpRequestAsyncHandler(mHttpClient,
						mHttpClientContext, mCallback, mPost, mRequestMethod);
				mAsyncHandler.setResponseEntity(mResponseLogEntity)
						.executeOnExecutor(executor, mPost);
			} else {
				mSyncHandler = new HttpRequestSyncHandler(mHttpClient,
						mHttpClientContext, mCallback, mPost, mRequestMethod);
				mSyncHandler.execute();
			}
			break;
		// Same URL packing as GET, but with no log entity and no net flow report.
		case HttpRequestConstants.HTTP_DOWNLOAD:
			mUrl = mContentParams.packTextParams(mUrl);
			HttpGet mDownload = new HttpGet(mUrl + "");
			addHeaders(mDownload);
			if (mRequestMode == HttpRequestConstants.HTTP_ASYNC) {
				mAsyncHandler = new HttpRequestAsyncHandler(mHttpClient,
						mHttpClientContext, mCallback, mDownload, mRequestMethod);
				mAsyncHandler.executeOnExecutor(executor, mDownload);
			} else {
				mSyncHandler = new HttpRequestSyncHandler(mHttpClient,
						mHttpClientContext, mCallback, mDownload, mRequestMethod);
				mSyncHandler.execute();
			}
			break;
		// An unknown method value sends nothing and calls no callback.
		default:
			break;
		}
	}

	/**
	 * Without files the text map becomes a UTF-8 URL-encoded form body, for example {a=1, b=x y}
	 * gives "a=1&b=x+y"; with any file the holder's multipart entity is used instead; null if the
	 * form entity cannot be built.
	 */
	public HttpEntity parseParamsToEntity(HttpRequestContentParams mParams) {
		HttpEntity mEntity = null;
		if (!mParams.hasFile()) {
			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			Set<String> keySet = mParams.getMap().keySet();
			for (Iterator<String> it = keySet.iterator(); it.hasNext();) {
				String key = it.next();
				nameValuePairs.add(new BasicNameValuePair(key, mParams.getMap()
						.get(key)));
			}
			try {
				mEntity = new UrlEncodedFormEntity(nameValuePairs, ENCODING);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			mEntity = mParams.getMultipartEntity();
		}
		return mEntity;
	}

}
