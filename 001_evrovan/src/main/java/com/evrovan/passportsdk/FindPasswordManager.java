/*
 * Opens the find-password screen with the client id and secret given at creation, and keeps the
 * caller's listener. doCallBack later reports success to that listener with an empty JSON object.
 * One instance is shared.
 */
package com.evrovan.passportsdk;

import android.content.Context;

import com.evrovan.passportsdk.activity.FindPasswordActivity;

import org.json.JSONObject;

public class FindPasswordManager {

	private Context mContext;
	private String mClientId;
	private String mClientSecret;
	public static final int CODE_FINDPSWONUI = 1;
	private IResponseUIListener mListener;
	private static FindPasswordManager mInstance;


	private FindPasswordManager(Context context, String client_id_from_factory,
			String client_secret_from_factory) {
		mContext = context;
		mClientId = client_id_from_factory;
		mClientSecret = client_secret_from_factory;
	}

	public static FindPasswordManager getInstance(Context context,
			String client_id_from_factory, String client_secret_from_factory) {
		// Arguments passed on later calls are ignored once the instance exists.
		if (mInstance == null) {
			mInstance = new FindPasswordManager(context, client_id_from_factory,
					client_secret_from_factory);
		}
		return mInstance;
	}

	public void findPswOnUI(IResponseUIListener listener) {
		// With no context the screen is not opened and the earlier listener is left unchanged.
		if (mContext == null){
			return;
		}
		mListener = listener;
		FindPasswordActivity.actionToFindPasswordActivity(mContext, mClientId, mClientSecret);
	}

	public void doCallBack(){
		if (mListener == null){
			return;
		}
		// The success result carries no data, only the fact that the flow finished.
		mListener.onSuccess(new JSONObject());
	}


}
