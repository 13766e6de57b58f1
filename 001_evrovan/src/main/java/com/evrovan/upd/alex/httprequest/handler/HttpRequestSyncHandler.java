/*
 * Runs a prepared HttpClient request on the calling thread and reports through the callback before
 * execute returns. On timeout, protocol and I/O exceptions it resends while
 * HttpRequestResendHandler.retryRequest agrees. Each caught exception is sent to LogManager and
 * printed, and the code and message of the latest failure are kept in fields until the loop stops.
 * Unlike the async handler, it invokes the callback directly for each outcome and records no
 * timing or traffic data.
 */
package com.evrovan.upd.alex.httprequest.handler;

import com.evrovan.passportsdk.log.LogManager;
import com.evrovan.passportsdk.util.LogUtil;
import com.evrovan.upd.alex.httprequest.core.HttpRequestCallback;
import com.evrovan.upd.alex.httprequest.core.HttpRequestConstants;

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
 * 
 *@description  默认的根据原生接口重复请求的处理类
 */
public class HttpRequestSyncHandler {

	private AbstractHttpClient mClient = null;
	private HttpContext mContext = null;
	private HttpRequestCallback mCallback = null;
	private HttpRequestBase mRequest = null;
	private int mMethod = 0;
	private HttpResponse mResponse;
	private HttpEntity mEntity;
	
	/**
	 * These hold the latest failure's code and message, and are read only once retries stop.
	 */
	private int mExceptionCode;
	private String mException;
	private boolean mReSend;
	private HttpRequestResendHandler mReSendHandler;
	private int mExecuteCount;
	
	private static final String UTF8 = "utf-8";
	
	public HttpRequestSyncHandler( AbstractHttpClient client,
			HttpContext context, HttpRequestCallback callback,
			HttpRequestBase request, int method) {

		super();
		this.mClient = client;
		this.mContext = context;
		this.mRequest = request;
		this.mMethod = method;
		this.mCallback = callback;
		
		mReSendHandler = new HttpRequestResendHandler();
	}

	public void execute() {
		mReSend = true;	
		while(mReSend){
			// Incremented before each attempt, so the first failure is reported to retryRequest
			// with a count of 1.
			mExecuteCount++;
			try {
				mResponse = mClient.execute(mRequest, mContext);
				// A null response or entity is reported at once and is never retried.
				if(mResponse == null){
					mCallback.onResponse(HttpRequestConstants.HTTP_FAIL_GETRESPONSE, null);
					return;
				}
				mEntity = mResponse.getEntity();
				if(mEntity == null){
					mCallback.onResponse(HttpRequestConstants.HTTP_FAIL_GETENTITY, null);
					return;
				}
				// The callback runs inside the try block, so an IOException while reading the body
				// is treated like a send failure and can cause a resend.
				mCallback.onResponse(mResponse.getStatusLine().getStatusCode(), EntityUtils.toString(mEntity, UTF8));

				mReSend = false;
				return;
			} catch (ConnectTimeoutException e) {
				if(e != null){
                    LogManager.getInstance(null).addException(e.getMessage(), LogUtil.getExceptionInfo(e));
				}
				// retryRequest decides from the exception, the attempt count and the context
				// whether the loop runs again.
				mReSend = mReSendHandler.retryRequest(e, mExecuteCount, mContext);
				e.printStackTrace(); 
				
				// Connect and socket timeouts share one code and one message.
				mExceptionCode = HttpRequestConstants.HTTP_FAIL_CONNECTTIMEOUT;
				mException = "服务器请求超时";
			} catch (SocketTimeoutException e) {
				if(e != null){
                    LogManager.getInstance(null).addException(e.getMessage(), LogUtil.getExceptionInfo(e));
				} 
				mReSend = mReSendHandler.retryRequest(e, mExecuteCount, mContext);
				e.printStackTrace();
				
				mExceptionCode = HttpRequestConstants.HTTP_FAIL_CONNECTTIMEOUT;
				mException = "服务器请求超时";
			} catch (ClientProtocolException e) {
				if(e != null){
                    LogManager.getInstance(null).addException(e.getMessage(), LogUtil.getExceptionInfo(e));
				} 
				mReSend = mReSendHandler.retryRequest(e, mExecuteCount, mContext);
				e.printStackTrace();
				
				mExceptionCode = HttpRequestConstants.HTTP_FAIL_EXCEPTION_CLIENTPROTOCOL;
				mException = "客户端协议异常";
			} catch (IOException e) {
				if(e != null){
                    LogManager.getInstance(null).addException(e.getMessage(), LogUtil.getExceptionInfo(e));
				} 
				mReSend = mReSendHandler.retryRequest(e, mExecuteCount, mContext);
				e.printStackTrace();
				
				mExceptionCode = HttpRequestConstants.HTTP_FAIL_EXCEPTION_IO;
				mException = "请求错误";
			}
		}	
		// Reached only after retryRequest returns false, and passes the last exception's code and
		// message.
		mCallback.onResponse(mExceptionCode, mException);
	}

}
