/*
 * Reads and writes the SDK's general log file "pp_common" by sending every call through a chain of
 * wrappers: a tag wrapper around a level wrapper around a time wrapper around the base file log.
 * setInfo sets the level and tag on those shared wrappers, so the change applies to every later
 * write from this instance. appendCommon turns a key and info pair into one JSON record.
 */
package com.evrovan.passportsdk.log;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.passportsdk.logbase.LevelSDKLog;
import com.evrovan.passportsdk.logbase.SDKLog;
import com.evrovan.passportsdk.logbase.TagSDKLog;
import com.evrovan.passportsdk.logbase.TimeSDKLog;

import org.json.JSONObject;

/**
 * SDK通用日志，用于存储通用操作（如：记录用户点击操作、联网请求）
 */
public class CommonLog {


    private static final String FILE_NAME = "pp_common";
    private TagSDKLog tagLog;
    private LevelSDKLog levelLog;
    private TimeSDKLog timeLog;
    private SDKLog mLog;

    public CommonLog(Context context) {
        // Built from the inside out, so each wrapper delegates to the one below it. Level and tag
        // are passed null here and are set only through setInfo.
        timeLog = new TimeSDKLog(new SDKLog(context, FILE_NAME));
        levelLog = new LevelSDKLog(timeLog, null);
        tagLog = new TagSDKLog(levelLog, null);
        mLog = tagLog;
    }

    public CommonLog setInfo(LevelSDKLog.Level level, TagSDKLog.Tag tag) {
        levelLog.setLevel(level);
        tagLog.setTag(tag);
        return this;
    }

    /*
     * 读取Common日志
     */
    public String readCommon() {
        return mLog.readLog();
    }

    /*
     * 保存Common日志
     */
    public void writeCommon(String content) {
        mLog.writeLog(content);
    }

    /*
     * 追加信息至Common日志
     */
    public void appendCommon(String key, String info) {
        // A null or empty key skips the write, but a null info is still allowed.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("key", key);
            obj.put("info", info);
            mLog.appendLog(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
