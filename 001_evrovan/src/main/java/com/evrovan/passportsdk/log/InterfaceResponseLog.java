/*
 * Appends one JSON record for each network response to the SDK log file "pp_interfaceResponse",
 * holding the request URI, response time, HTTP and passport codes, and start time. Callers can
 * also read or overwrite the whole file.
 */
package com.evrovan.passportsdk.log;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.logbase.SDKLog;

import org.json.JSONObject;

/**
 * SDK请求返回日志，用于存储请求的返回情况（如：请求时间，返回码）
 */
public class InterfaceResponseLog {

    private static final String FILE_NAME = "pp_interfaceResponse";
    private SDKLog mLog;

    public InterfaceResponseLog(Context context) {
        mLog = new SDKLog(context, FILE_NAME);
    }

    /*
     * 读取interfaceResponse日志
     */
    public String readInterfaceResponse() {
        return mLog.readLog();
    }

    /*
     * 保存interfaceResponse日志
     */
    public void writeInterfaceResponse(String content) {
        mLog.writeLog(content);
    }

    /*
     * 追加信息至interfaceResponse日志
     */
    public void appendInterfaceResponse(String uri, String respondTime, String httpCode, String passportCode, String startTime) {
        // Records without a URI are dropped before any JSON is built.
        if (TextUtils.isEmpty(uri)) {
            return;
        }

        try {
            JSONObject obj = new JSONObject();
            obj.put("uri", uri);
            obj.put("response_time", respondTime);
            obj.put("http_code", httpCode);
            obj.put("passport_code", passportCode);
            obj.put("start_time", startTime);

            // The client id is added only while LoginManagerFactory.userEntity is set, so records
            // written while it is null carry no client_id key.
            if (LoginManagerFactory.userEntity != null) {
                obj.put("client_id", LoginManagerFactory.userEntity.getClientId());
            }

            mLog.appendLog(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
