/*
 * Sends shares to QQ or QZone through the Tencent SDK, reports each outcome to the caller's
 * IResponseUIListener and logs a LogManager event per stage. share() checks the network and
 * activity, stores listener, type and activity in fields, logs the start, then calls one builder
 * that fills a Bundle for shareToQQ or shareToQzone. The result arrives only when the host
 * activity forwards onActivityResult to onActivityResultData, which routes it to qqShareListener.
 * Those callbacks and addProduct read the fields share() last set, so the one instance tracks one
 * share at a time.
 */
package com.evrovan.passportsdk.share.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.log.LogManager;
import com.evrovan.passportsdk.share.entity.BaseShareObject;
import com.evrovan.passportsdk.share.entity.QQShareObject;
import com.evrovan.passportsdk.util.NetworkUtil;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class QQShareManager extends ShareManagerImpl {
	
	/**
	 * The only instance; appid is used only by the call that creates it, and later calls get this
	 * one whatever appid they pass.
	 */
	private static QQShareManager sQQShareManager;
	
	private Context mContext;
	
	/** 腾讯sdk */
	public Tencent mTencent;
	
	/**
	 * Set by each share() and replaceable by onActivityResultData; the SDK callbacks report to
	 * whatever it holds when the result arrives.
	 */
	private IResponseUIListener ppListener;
	
	private ShareType eShareType;
	
	/** Activity of the current share, taken from QQShareObject.activity */
	private Activity mActivity;
	
	/**
	 * Synchronized so two first calls cannot each build an instance and its Tencent object.
	 */
	public static synchronized IShareManager getInstance(Context context, String appid){
		
		if(sQQShareManager == null){
			sQQShareManager = new QQShareManager(context, appid);
		}
		return sQQShareManager;
	}
	
	private QQShareManager(Context context, String appid) {
		// The application context keeps the long-lived singleton from holding an Activity; it
		// serves the network check and LogManager.
		mContext = context.getApplicationContext();
		mTencent = Tencent.createInstance(appid, mContext);
	}
	
	public void share(BaseShareObject object, IResponseUIListener callbackListener) {
		
        // Checked before anything is stored or logged, so an offline call keeps the previous
        // share's fields and logs nothing.
        if(!NetworkUtil.isNetworkAvailable(mContext)){
        	callbackListener.onFail(PassportConstant.ERR_CODE_NO_NETWORK, "网络不可用");
        	return;
        }
        
        // Callers must pass a QQShareObject; any other BaseShareObject subclass throws
        // ClassCastException here.
        QQShareObject qqObject = (QQShareObject)object;
        
        // The factory hands the application context, so the share starts from the object's activity.
        if(qqObject.activity == null){
        	callbackListener.onFail(PassportConstant.ERR_CODE_QQ_PARAM_ERR, "QQShareObject中activity不能为空");
        	return;
        }
        mActivity = qqObject.activity;
        
        ppListener = callbackListener;
        eShareType = qqObject.shareType;
        
        // Logged after eShareType is set because addProduct builds the event name from it.
        addProduct(ShareRet.SHARE_START, null, null);
        
		// A type outside these six, null included, still logs a start event with an empty name but
		// sends nothing, so the listener is never called.
		if(qqObject.shareType == ShareType.SHARE_TO_QQ_TYPE_IMAGE_TEXT){
			shareToQQImageText(qqObject);
		}else if(qqObject.shareType == ShareType.SHARE_TO_QQ_TYPE_IMAGE){
			shareToQQImage(qqObject);
		}else if(qqObject.shareType == ShareType.SHARE_TO_QQ_TYPE_AUDIO){
			shareToQQAudio(qqObject);
		}else if(qqObject.shareType == ShareType.SHARE_TO_QQ_TYPE_APP){
			shareToQQApp(qqObject);
		}else if(qqObject.shareType == ShareType.SHARE_TO_QZONE_TYPE_IMAGE_TEXT){
			shareToQZoneImageText(qqObject);
		}else if(qqObject.shareType == ShareType.SHARE_TO_QZONE_TYPE_APP){
			shareToQZoneApp(qqObject);
		}
	}

	private void shareToQQImageText(QQShareObject qqObject){
		final Bundle params = new Bundle();
		// req_type is 1 here, 5 for image, 2 for audio and 6 for app; the QQ builders set cflag to
		// 2, the QZone ones set none.
		params.putInt("req_type", 1);
		params.putString("title", qqObject.title);
		params.putString("summary", qqObject.summary);
		params.putString("targetUrl", qqObject.targetUrl);
		params.putString("imageUrl", qqObject.imageUrl);
		params.putInt("cflag", 2);
		
		mTencent.shareToQQ(mActivity, params, qqShareListener);
	}
	
	private void shareToQQImage(QQShareObject qqObject){
		final Bundle params = new Bundle();
		
		// Fails before any SDK call; the start event is already logged and no fail event follows.
		if(TextUtils.isEmpty(qqObject.imageUrl)){
			ppListener.onFail(PassportConstant.ERR_CODE_QQ_PARAM_ERR, "图片路径不能为空");
			return;
		}
		
		params.putInt("req_type", 5);
		params.putString("imageLocalUrl", qqObject.imageUrl);
		params.putInt("cflag", 2);

		mTencent.shareToQQ(mActivity, params, qqShareListener);
	}
	
	private void shareToQQAudio(QQShareObject qqObject){
		final Bundle params = new Bundle();
		
		params.putString("title", qqObject.title);
		params.putString("targetUrl", qqObject.targetUrl);
		params.putString("summary", qqObject.summary);
		params.putString("imageUrl", qqObject.imageUrl);
		params.putString("audio_url", qqObject.audioUrl);
		params.putInt("req_type", 2);
		params.putInt("cflag", 2);
		
		mTencent.shareToQQ(mActivity, params, qqShareListener);
	}
	
	private void shareToQQApp(QQShareObject qqObject) {
		final Bundle params = new Bundle();
		params.putInt("req_type", 6);
		params.putString("title", qqObject.title);
		params.putString("summary", qqObject.summary);
		params.putString("imageUrl", qqObject.imageUrl);
		params.putInt("cflag", 2);

		mTencent.shareToQQ(mActivity, params, qqShareListener);
	}

	private void shareToQZoneImageText(QQShareObject qqObject){
		final Bundle params = new Bundle();
		params.putString("title", qqObject.title);
		params.putString("summary",	qqObject.summary);
		params.putString("targetUrl", qqObject.targetUrl);
		// QZone takes a list of image URLs, so the one imageUrl becomes a one-element list; a null
		// imageUrl still yields one null entry.
		ArrayList<String> imageUrls = new ArrayList<String>();
		imageUrls.add(qqObject.imageUrl);
		params.putStringArrayList("imageUrl", imageUrls);
		params.putInt("req_type", 1);

		mTencent.shareToQzone(mActivity, params, qqShareListener);
	}
	
	private void shareToQZoneApp(QQShareObject qqObject){
		final Bundle params = new Bundle();
		params.putString("title", qqObject.title);
		params.putString("summary", qqObject.summary);
		ArrayList<String> imageUrls = new ArrayList<String>();
		imageUrls.add(qqObject.imageUrl);
		params.putStringArrayList("imageUrl",	imageUrls);
		params.putInt("req_type", 6);

		mTencent.shareToQzone(mActivity, params, qqShareListener);
	}
	
	@Override
	public boolean isInstalled(Activity activity) {
		// Reports QQ as installed when the SDK supports SSO login from this activity.
		return mTencent.isSupportSSOLogin(activity);
	}
	
	@Override
	public void destroy() {
		
		// The static instance is not cleared, so later getInstance calls return this object with
		// its released Tencent.
		mTencent.releaseResource();
	}
	
	/**
	 * Hands a QQ / QZone share result (request code 6 or 10104) to the Tencent SDK, which reports it
	 * through the share listener. A non-null listener replaces the one given to share().
	 */
	public static void onActivityResultData(int requestCode, int resultCode, Intent data, IResponseUIListener listener) {
		// Static so an Activity can forward results without a manager reference; before any
		// getInstance there is no manager and the result is dropped.
		QQShareManager manager = sQQShareManager;
		if(manager == null){
			return;
		}
		// A null listener keeps the one stored by share().
		if(listener != null){
			manager.ppListener = listener;
		}
		Tencent.onActivityResultData(requestCode, resultCode, data, manager.qqShareListener);
	}
	
	
	/**
	 * Each callback logs its event first, then reports through ppListener, which share() or
	 * onActivityResultData must have set.
	 */
	private IUiListener qqShareListener = new IUiListener()
	{
		@Override
		public void onCancel() {
			addProduct(ShareRet.SHARE_CANCEL, null, null);
			ppListener.onFail(PassportConstant.ERR_CODE_USER_SHARE_CANCEL, "用户取消");
		}
		
		@Override
		public void onComplete(Object response)
		{
			addProduct(ShareRet.SHARE_SUCEE, null, null);
			// The SDK response is not passed on; callers get only a JSON object with ret set to
			// the success code.
			JSONObject json = new JSONObject();
			try {
				json.put("ret", PassportConstant.ERR_CODE_USER_SHARE_SUCC);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ppListener.onSuccess(json);
		}

		@Override
		public void onError(UiError e)
		{
			// The code becomes a string for the event suffix, while the raw code and message go to
			// the caller.
			addProduct(ShareRet.SHARE_FAIL, ""+e.errorCode, e.errorMessage);
			ppListener.onFail(e.errorCode, e.errorMessage);
		}
	};
	
	/**
	 * Builds an event name from the stage and eShareType and logs it. For example, SHARE_FAIL on a
	 * QZone app share with code 100 and message err gives share_qzone_app_fail.100.err. Start,
	 * success and cancel events pass null code and info and get no suffix.
	 */
	private void addProduct(ShareRet result, String errcode, String errinfo) {
		String event = "";
		if (result == ShareRet.SHARE_START) {
			if (eShareType == ShareType.SHARE_TO_QQ_TYPE_IMAGE_TEXT) {
				event = "share_qq_image_text_start";
			} else if (eShareType == ShareType.SHARE_TO_QQ_TYPE_IMAGE) {
				event = "share_qq_image_start";
			} else if (eShareType == ShareType.SHARE_TO_QQ_TYPE_AUDIO) {
				event = "share_qq_audio_start";
			} else if (eShareType == ShareType.SHARE_TO_QQ_TYPE_APP) {
				event = "share_qq_app_start";
			} else if (eShareType == ShareType.SHARE_TO_QZONE_TYPE_IMAGE_TEXT) {
				event = "share_qzone_image_text_start";
			} else if (eShareType == ShareType.SHARE_TO_QZONE_TYPE_APP) {
				event = "share_qzone_app_start";
			}
		} else if (result == ShareRet.SHARE_SUCEE) {
			if (eShareType == ShareType.SHARE_TO_QQ_TYPE_IMAGE_TEXT) {
				event = "share_qq_image_text_succ";
			} else if (eShareType == ShareType.SHARE_TO_QQ_TYPE_IMAGE) {
				event = "share_qq_image_succ";
			} else if (eShareType == ShareType.SHARE_TO_QQ_TYPE_AUDIO) {
				event = "share_qq_audio_succ";
			} else if (eShareType == ShareType.SHARE_TO_QQ_TYPE_APP) {
				event = "share_qq_app_succ";
			} else if (eShareType == ShareType.SHARE_TO_QZONE_TYPE_IMAGE_TEXT) {
				event = "share_qzone_image_text_succ";
			} else if (eShareType == ShareType.SHARE_TO_QZONE_TYPE_APP) {
				event = "share_qzone_app_succ";
			}
		} else if (result == ShareRet.SHARE_CANCEL) {
			if (eShareType == ShareType.SHARE_TO_QQ_TYPE_IMAGE_TEXT) {
				event = "share_qq_image_text_cancel";
			} else if (eShareType == ShareType.SHARE_TO_QQ_TYPE_IMAGE) {
				event = "share_qq_image_cancel";
			} else if (eShareType == ShareType.SHARE_TO_QQ_TYPE_AUDIO) {
				event = "share_qq_audio_cancel";
			} else if (eShareType == ShareType.SHARE_TO_QQ_TYPE_APP) {
				event = "share_qq_app_cancel";
			} else if (eShareType == ShareType.SHARE_TO_QZONE_TYPE_IMAGE_TEXT) {
				event = "share_qzone_ image_text_cancel";
			} else if (eShareType == ShareType.SHARE_TO_QZONE_TYPE_APP) {
				event = "share_qzone_app_cancel";
			}
		} else if (result == ShareRet.SHARE_FAIL) {
			if (eShareType == ShareType.SHARE_TO_QQ_TYPE_IMAGE_TEXT) {
				event = "share_qq_image_text_fail";
			} else if (eShareType == ShareType.SHARE_TO_QQ_TYPE_IMAGE) {
				event = "share_qq_image_fail";
			} else if (eShareType == ShareType.SHARE_TO_QQ_TYPE_AUDIO) {
				event = "share_qq_audio_fail";
			} else if (eShareType == ShareType.SHARE_TO_QQ_TYPE_APP) {
				event = "share_qq_app_fail";
			} else if (eShareType == ShareType.SHARE_TO_QZONE_TYPE_IMAGE_TEXT) {
				event = "share_qzone_image_text_fail";
			} else if (eShareType == ShareType.SHARE_TO_QZONE_TYPE_APP) {
				event = "share_qzone_app_fail";
			}
			// Only failures get a suffix; a null code or message appears as the text null, and a
			// type outside the six leaves just the suffix.
			event += "."+ errcode + "." + errinfo;
		}
		
		LogManager.getInstance(mContext).addProduct("QQShareManager", event);
	}
	
}
