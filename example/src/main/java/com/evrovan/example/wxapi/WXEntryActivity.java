package com.evrovan.example.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.evrovan.passportsdk.WeiXinLoginManager;
import com.evrovan.passportsdk.share.manager.WeChatShareManager;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * The host's WeChat entry activity (<host package>.wxapi.WXEntryActivity, where WeChat answers).
 * It reads WeChat's answer through the SDK's registered IWXAPI and hands it to the SDK: an auth
 * answer (the code) to WeiXinLoginManager.callback, a share answer to WeChatShareManager.callback.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = WXEntryActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// The login manager and the share manager each register an IWXAPI; either reads the answer.
		IWXAPI api = WeiXinLoginManager.iwxapi != null ? WeiXinLoginManager.iwxapi : WeChatShareManager.iwxapi;
		boolean handled = false;
		try {
			handled = api != null && api.handleIntent(intent, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!handled) {
			Log.d(TAG, "handleIntent: not a WeChat answer");
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onResp type=" + resp.getType() + ",errCode=" + resp.errCode);
		if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
			Bundle bundle = new Bundle();
			resp.toBundle(bundle);
			// WeiXinLoginManager reads the code and state from the answer's url; build it from
			// the code and state when WeChat leaves it out.
			if (resp instanceof SendAuth.Resp) {
				SendAuth.Resp authResp = (SendAuth.Resp) resp;
				if (TextUtils.isEmpty(authResp.url) && !TextUtils.isEmpty(authResp.code)) {
					bundle.putString("_wxapi_sendauth_resp_url", "wechat://oauth?code=" + authResp.code
							+ "&state=" + authResp.state);
				}
			}
			if (WeiXinLoginManager.sLoginManager != null && WeiXinLoginManager.isLogin) {
				WeiXinLoginManager.sLoginManager.callback(resp.errCode, bundle);
			}
		} else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
			if (WeChatShareManager.sWeChatShareManager != null && WeChatShareManager.isShare) {
				WeChatShareManager.sWeChatShareManager.callback(resp.errCode, resp.errStr);
			}
		}
		finish();
	}
}
