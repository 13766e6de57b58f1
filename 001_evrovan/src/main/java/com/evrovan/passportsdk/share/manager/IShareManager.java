package com.evrovan.passportsdk.share.manager;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.share.entity.BaseShareObject;

/**
 * Each manager handles only the ShareType values carrying its own provider prefix. QQShareManager
 * handles SHARE_TO_QQ_* and SHARE_TO_QZONE_*.
 */
public interface IShareManager {
	public enum ShareType{
		SHARE_TO_QQ_TYPE_IMAGE_TEXT,
		SHARE_TO_QQ_TYPE_IMAGE,
		SHARE_TO_QQ_TYPE_AUDIO,
		SHARE_TO_QQ_TYPE_APP,
		SHARE_TO_QZONE_TYPE_IMAGE_TEXT,
		SHARE_TO_QZONE_TYPE_APP,
		SHARE_TO_WECHAT_TYPE_TEXT,
		SHARE_TO_WECHAT_TYPE_IMAGE,
		SHARE_TO_WECHAT_TYPE_MUSIC,
		SHARE_TO_WECHAT_TYPE_VIDEO,
		SHARE_TO_WECHAT_TYPE_WEBPAGE,
		SHARE_TO_WECHAT_TYPE_APP,
		SHARE_TO_WECHAT_TYPE_EMOJI,
		SHARE_TO_WEIBO_TYPE_TEXT,
		SHARE_TO_WEIBO_TYPE_IMAGE,
		SHARE_TO_WEIBO_TYPE_MUSIC,
		SHARE_TO_WEIBO_TYPE_VIDEO,
		SHARE_TO_WEIBO_TYPE_WEBPAGE,
	};

	/**
	 * ShareRet values pick the statistics event a manager logs for each stage of a share.
	 */
	public enum ShareRet{
		SHARE_START,
		SHARE_SUCEE,
		SHARE_CANCEL,
		SHARE_FAIL,
	};

	public void share(BaseShareObject object, IResponseUIListener callbackListener);
	
	public void releaseResource();
}
