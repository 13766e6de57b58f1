/*
 * Shows one signed-in account as a card. It inflates a layout into this RelativeLayout and fills
 * the name and account-type labels from a UserInfoEntity. When the entity has an avatar URL, it
 * downloads the avatar into the icon view. All the work happens in the constructor. The entity is
 * kept so callers can read it back, and the front image view is exposed to callers.
 */
package com.evrovan.passportsdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.passportsdk.entity.UserInfoEntity;
import com.evrovan.passportsdk.http.ImageDownloader;
import com.evrovan.passportsdk.http.ImageDownloaderListener;
import com.evrovan.passportsdk.util.ResourceUtil;

/**
 * 已登录用户视图
 */
public class PassportDynasticUserView extends RelativeLayout {

	private Context mContext;
	private TextView mNameTv;
	private ImageView mFrontIv;
	private ImageView mIconIv;
	private TextView mFromTv;
	private UserInfoEntity mEntity;

	public PassportDynasticUserView(Context context, UserInfoEntity entity) {
		super(context);
		// The entity and the context must be set before initViews and initComponents, which both
		// read them.
		mEntity = entity;
		mContext = context;
		initViews();
		initComponents();
	}

	public ImageView getFrontIv() {
		return mFrontIv;
	}

	public UserInfoEntity getUserInfoEntity() {
		return mEntity;
	}

	private void initViews() {
		// 从xml中inflate
		LayoutInflater mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the layout params of the XML root are not applied.
		// Explicit WRAP_CONTENT params are given on addView instead.
		View view = mLayoutInflater.inflate(ResourceUtil.getLayoutId(mContext, "passport_view_logined_user"), null,
				false);
		super.addView(view, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mNameTv = (TextView) view.findViewById(ResourceUtil.getId(mContext, "passport_view_logined_user_name"));
		mIconIv = (ImageView) view.findViewById(ResourceUtil.getId(mContext, "passport_view_logined_user_icon_icon"));
		mFromTv = (TextView) view.findViewById(ResourceUtil.getId(mContext, "passport_view_logined_user_icon_from"));
		mFrontIv = (ImageView) view.findViewById(ResourceUtil.getId(mContext, "passport_view_logined_user_icon_front"));
	}

	@SuppressLint("NewApi")
	private void initComponents() {
		mNameTv.setText(mEntity.getUniqname());
		mFromTv.setText(mEntity.getAccouttype());
		// A null or empty URL skips the download and leaves the icon from the layout.
		if (!TextUtils.isEmpty(mEntity.getAvataurl())) {
			// 下载头像
			new ImageDownloader(mEntity.getAvataurl(), new ImageDownloaderListener() {

				@Override
				public void onSucc(Object obj) {
					// A null result or a failed download leaves the layout's default icon
					// unchanged.
					if (obj != null) {
						Bitmap bitmap = (Bitmap) obj;
						mIconIv.setImageBitmap(bitmap);
					}
				}

				@Override
				public void onFail(int code, String msg) {
					// do nothing
				}
			}, "下载头像失败!").execute(0);
		}
	}
}
