/*
 * Runs one prepared Apache HttpClient request as a task. On timeout, protocol and I/O exceptions
 * it resends for as long as HttpRequestResendHandler.retryRequest allows, then hands the outcome
 * to the callback. doInBackground only stores the result in fields (mCode, mContent, mException),
 * and onPostExecute reads those same fields, so the two must run in that order on one instance. A
 * ResponseLogEntity attached through setResponseEntity before execution receives the start and
 * stop times, the simple name of any timeout exception, and the elapsed gap.
 */
package com.evrovan.upd.alex.httprequest.handler;

import com.evrovan.passportsdk.http.ResponseLogEntity;
import com.evrovan.passportsdk.prefs.NetFlowManager;
import com.evrovan.upd.alex.httprequest.core.HttpRequestCallback;
import com.evrovan.upd.alex.httprequest.core.HttpRequestConstants;
import com.evrovan.upd.alex.os.task.SogouAsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * 为了更方便的使用AsyncTask设置异步请求的处理类
 */
public class HttpRequestAsyncHandler extends SogouAsyncTask<Object, Object,Object> {

	private AbstractHttpClient mClient = null;
	private HttpContext mContext = null;
	private HttpRequestCallback mCallback = null;
	private HttpRequestBase mRequest = null;
	private int mMethod = 0;
	private HttpResponse mResponse;
	private HttpEntity mEntity;
	
	
	/**
	 * Holds either the HTTP status from the response or one of the HttpRequestConstants failure
	 * codes; onPostExecute chooses what text to deliver from its value.
	 */
	private int mCode;
	private String mContent;
	private HttpRequestResendHandler mResendHandler;
	/**
	 * Counts attempts and is never reset, so it is 1 during the first try and is passed to
	 * retryRequest together with each exception.
	 */
	private int mExecuteCount;
	private boolean mReSend;
	private String mException;
	private ResponseLogEntity mResponseEntity;
	
	private static final String UTF8 = "utf-8";
	
	public HttpRequestAsyncHandler( AbstractHttpClient client,
			HttpContext context, HttpRequestCallback callback,
			HttpRequestBase request, int method) {

		super();
		this.mClient = client;
		this.mContext = context;
		this.mRequest = request;
		this.mMethod = method;
		this.mCallback = callback;
		
		mResendHandler = new HttpRequestResendHandler();
	}
	
	/**
	 * Returns this so it can be chained, and must be called before the task runs, or no start time
	 * is recorded.
	 */
	public HttpRequestAsyncHandler setResponseEntity(ResponseLogEntity entity) {
	    mResponseEntity = entity;
	    return this;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();				
	}

	@Override
	protected Object doInBackground(Object... params) {
	    // Set to true first, so the loop always makes at least one attempt.
	    mReSend = true;
	    if(mResponseEntity != null)
            mResponseEntity.setStartTime(System.currentTimeMillis());
		while(mReSend){
			
			mExecuteCount++;
			try {
				mResponse = mClient.execute(mRequest, mContext);
				// After the last failed attempt the stop time is set below the loop.
				if(mResponseEntity != null)
				    mResponseEntity.setStopTime(System.currentTimeMillis());
				// A null response or entity ends the task at once without a retry, and mContent
				// stays null.
				if(mResponse == null){
					mCode = HttpRequestConstants.HTTP_FAIL_GETRESPONSE;
					return 0;
				}
				mEntity = mResponse.getEntity();
				if(mEntity == null){
					mCode = HttpRequestConstants.HTTP_FAIL_GETENTITY;
					return 0;
				}
								
				// Any status, including error statuses, counts as a completed exchange and is
				// never retried.
				mCode = mResponse.getStatusLine().getStatusCode();

				// EntityUtils uses the charset the entity declares and falls back to UTF-8. An
				// IOException thrown while reading the body lands in the IOException catch, so the
				// whole request can be resent.
				mContent = EntityUtils.toString(mEntity, UTF8);
				NetFlowManager.getInstance(null).addHttpDown(mResponse.getStatusLine().toString(), mResponse.getAllHeaders(), mContent);
				
				mReSend = false;
				return 0;
			} catch (ConnectTimeoutException e) {
			    // Both timeout types and ClientProtocolException are subclasses of IOException, so
			    // they must be caught first to keep their own codes; only the two timeouts are
			    // reported to the log entity.
			    if(mResponseEntity != null)
			        mResponseEntity.setReportException(ConnectTimeoutException.class.getSimpleName());
				// The retry decision comes before the code and message are set, so after the last
				// failed attempt the fields hold that attempt's failure.
				mReSend = mResendHandler.retryRequest(e, mExecuteCount, mContext);
				
				mCode = HttpRequestConstants.HTTP_FAIL_CONNECTTIMEOUT;
				mException = "服务器请求超时";
				
			} catch (SocketTimeoutException e) {
			    if(mResponseEntity != null)
	                mResponseEntity.setReportException(SocketTimeoutException.class.getSimpleName());
				mReSend = mResendHandler.retryRequest(e, mExecuteCount, mContext);
				
				mCode = HttpRequestConstants.HTTP_FAIL_CONNECTTIMEOUT;
				mException = "服务器请求超时";
				
			} catch (ClientProtocolException e) {
				mReSend = mResendHandler.retryRequest(e, mExecuteCount, mContext);
				
				mCode = HttpRequestConstants.HTTP_FAIL_EXCEPTION_CLIENTPROTOCOL;
				mException = "客户端协议异常";
				
			} catch (IOException e) {
				mReSend = mResendHandler.retryRequest(e, mExecuteCount, mContext);
				
				mCode = HttpRequestConstants.HTTP_FAIL_EXCEPTION_IO;
				mException = "请求错误";
				
			}
		}
		// Reached only after retryRequest refuses another attempt.
		if(mResponseEntity != null)
		    mResponseEntity.setStopTime(System.currentTimeMillis());
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
	    if(mResponseEntity != null)
	        mResponseEntity.setTimeGap(mResponseEntity.getStopTime() - mResponseEntity.getStartTime());
	    // For example, status 200 delivers the body, a code of -3 delivers null, and a code of -12
	    // delivers the stored message.
	    if(mCode > 0){
			mCallback.onResponse(mCode, mContent);
		}else{
			// codes down to -10 carry no message; lower ones are request errors
			if(mCode > -10){
				mCallback.onResponse(mCode, null);
			}else{
				mCallback.onResponse(mCode, mException);
			}
		}
		super.onPostExecute(result);
	}
}
