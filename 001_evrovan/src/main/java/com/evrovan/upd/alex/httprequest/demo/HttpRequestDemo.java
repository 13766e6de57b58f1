/*
 * Builds a bare screen whose content is a text view, then issues one asynchronous GET through
 * HttpRequest in onCreate and logs whatever status code and entity text the callback receives. The
 * callback only writes to the log and never updates the text view.
 */
package com.evrovan.upd.alex.httprequest.demo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.upd.alex.httprequest.core.HttpRequest;
import com.evrovan.upd.alex.httprequest.core.HttpRequestCallback;
import com.evrovan.upd.alex.httprequest.core.HttpRequestConstants;

public class HttpRequestDemo extends Activity {

	private ImageView iv;
	private TextView tv;
	
	private HttpRequest mRequest;
	/**
	 * The query asks for a range through the from and end parameters, here 1 to 30.
	 */
	private static final String getUrl1 = "http://api.test.app.example/list/essential?from=1&end=30";
	private static final String getUrl2 = "http://www.portal.example/";
	private static final String postUrl = "http://www.douban.com/";
	private static final String downloadUrl = "http://imgstore.cdn.example/app/a/12140005/s0140405";
	private static final String getUrlWithParams = "http://www.baidu.com/s";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		iv = new ImageView(this);
		iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		tv = new TextView(this);
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// Only the text view becomes the content view; the image view is built but not attached to
		// any layout.
		setContentView(tv);
		
		// async GET
		mRequest = new HttpRequest(HttpRequestConstants.HTTP_ASYNC, HttpRequestConstants.HTTP_GET, getUrl1, new HttpRequestCallback() {
			
			@Override
			public void onResponse(int code, String entity) {
				// If the request goes through HttpRequestAsyncHandler, entity is the body for a
				// positive code, null for codes from -9 to 0, and a short error message for codes
				// of -10 or lower.
				Log.v("TAG", "code-" + code + "-entity-" + entity);
			}
		});
		
		mRequest.execute();
		
	}
}
