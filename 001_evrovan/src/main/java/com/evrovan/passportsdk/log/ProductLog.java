package com.evrovan.passportsdk.log;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.logbase.SDKLog;
import com.evrovan.passportsdk.logbase.TimeSDKLog;

import org.json.JSONObject;

/**
 * 日志规范:
 * 
 * 1. 产品日志
 * 时机:每个事件发生时,如登录成功,发短信等
 * 日志内容:
 * 1.1 page 事件发生的类
 * 1.2 event_id 使用英文命名规则描述的简单事件
 * 1.3 client_id 客户端sdk 的appkey
 * 1.4 time 事件发生的时间
 * 最终json格式:
 * 		"page":"LoginAction",
 *     	"event_id":"Login success",
 *     	"client_id":"1208",
 *     	"time":"1111111111111"
 *     
 *
 */
public class ProductLog {

	/**
	 * LogManager trims this file and clears it after upload through readProduct and writeProduct.
	 */
	private static final String FILE_NAME = "pp_product";
	private SDKLog mLog;

	/**
	 * 存储写入日志
	 * 
	 * @param context
	 */
	public ProductLog(Context context) {
		// 使用统一文件名
		mLog = new TimeSDKLog(new SDKLog(context, FILE_NAME));
	}

	/**
	 * 读取产品日志
	 * 
	 * @return 日志内容
	 */
	public String readProduct() {
		return mLog.readLog();
	}

	/**
	 * 写入日志
	 * 
	 * @param data
	 */
	public void writeProduct(String data) {
		mLog.writeLog(data);
	}

	
	/**
	 * 添加一条日志
	 * 
	 * @param page
	 *            事件所在类
	 * @param eventId
	 *            事件id
	 */
	public void appendProduct(String page, String eventId) {
		// Entries with an empty page are dropped.
		if (TextUtils.isEmpty(page))
			return;
		try {
			// 一条日志的内容
			JSONObject value = new JSONObject();
			// 当前界面
			value.put("page", page);
			// 进行的事件
			value.put("event_id", eventId);
			//添加client_id
			if(LoginManagerFactory.userEntity!=null){
				// client_id is added only once userEntity is set. Earlier entries have no
				// client_id.
				value.put("client_id", LoginManagerFactory.userEntity.getClientId());
			}
			// JSON or write errors are printed and the entry is lost.
			mLog.appendLog(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
