/*
 * Keeps the SDK exception log "pp_exception" as one JSON record per line, each holding a message,
 * a detail, an occurrence count and the first and last timestamps. appendException reads the whole
 * file and looks for a record with the same message and detail. If it finds one, it raises that
 * record's count, updates its last time and rewrites the whole file; if not, it appends a fresh
 * record through appendNewException. Any parse or storage failure is printed and leaves the file
 * as it was.
 */
package com.evrovan.passportsdk.log;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.passportsdk.logbase.SDKLog;
import com.evrovan.passportsdk.util.SDKTimeUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK异常日志，用于存储程序有异常错误的信息（如：空指针异常）
 */
public class ExceptionLog {

    private static final String FILE_NAME = "pp_exception";

    //异常日志的异常发生总次数
    private static final String P_TIMES = "times";

    //异常信息的时间戳（第一次发生的时间）
    private static final String P_START_TIME = "start_time";

    //异常信息的时间戳（最后一次发生的时间）
    private static final String P_LAST_TIME = "last_time";

    private SDKLog mLog;

    public ExceptionLog(Context context) {
        mLog = new SDKLog(context, FILE_NAME);
    }

    /*
     * 读取Exception日志
     */
    public String readException() {
        return mLog.readLog();
    }

    /*
     * 保存Exception日志
     */
    public void writeException(String content) {
        mLog.writeLog(content);
    }

    /*
     * 追加信息至Exception日志
     * exceptionMsg 异常的信息
     * exceptionDetail 异常的详细信息
     */
    public void appendException(String exceptionMsg, String exceptionDetail) {
        if (TextUtils.isEmpty(exceptionMsg)) {
            return;
        }

        boolean isReplaced = false;
        try {
            JSONObject exception = new JSONObject();
            // 异常的信息
            exception.put("exception_msg", exceptionMsg);

            // 异常的详细信息
            exception.put("exception_detail", exceptionDetail);

            // A null read means nothing is stored yet, so the record is appended as the first one.
            String exceptionFile = readException();
            if (exceptionFile == null) {
                appendNewException(exception);
                return;
            }

            String[] exceptionArgs = exceptionFile.split("\r\n");
            if (exceptionArgs == null || exceptionArgs.length == 0) {
                appendNewException(exception);
                return;
            }

            for (int i = 0; i < exceptionArgs.length; i++) {
                // Compares the stored fields, since the line is JSON text in which the message and
                // detail are escaped. A line that holds no record (an emptied file) matches nothing.
                JSONObject matcher;
                try {
                    matcher = new JSONObject(exceptionArgs[i]);
                } catch (JSONException e) {
                    continue;
                }
                // The first record whose message and detail both match is used. A null detail
                // matches only a record stored without one, because putting null leaves the key
                // out.
                if (exceptionMsg.equals(matcher.optString("exception_msg"))
                        && TextUtils.equals(exceptionDetail, matcher.optString("exception_detail", null))) {
                    // getString also reads the integer 1 written by appendNewException as "1", so
                    // the first repeat stores "0002". A missing or non-numeric count throws, and
                    // the outer catch drops the update.
                    matcher.put(P_TIMES, getNewTimes(matcher.getString(P_TIMES)));// 发生次数加1

                    //异常信息的时间戳（最后一次发生的时间）
                    matcher.put(P_LAST_TIME, SDKTimeUtil.getCurrentTime());

                    exceptionArgs[i] = matcher.toString();
                    isReplaced = true;
                    break;
                }
            }

            if (!isReplaced) {
                appendNewException(exception);
                return;
            }

            StringBuilder builder = new StringBuilder();
            // Lines that failed to parse are written back unchanged.
            for (int i = 0; i < exceptionArgs.length; i++) {
                builder.append(exceptionArgs[i]);
                builder.append("\r\n");
            }
            // Each line keeps its "\r\n", the same layout as appended records, so the next record
            // starts a line of its own.
            exceptionFile = builder.toString();
            writeException(exceptionFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a record at a count of 1 with equal first and last timestamps, then appends it as a
     * new line.
     */
    private void appendNewException(JSONObject obj) {
        try {
            obj.put(P_TIMES, 1);// 异常次数
            obj.put(P_START_TIME, SDKTimeUtil.getCurrentTime());// 异常时间戳
            obj.put(P_LAST_TIME, SDKTimeUtil.getCurrentTime());// 异常时间戳
            mLog.appendLog(obj);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caps the count at 9999 and pads it with leading zeros to four digits: "0041" parses to 41,
     * becomes 42 and is returned as "0042", while "9999" stays "9999".
     */
    private String getNewTimes(String nowTimes) {
        int times = Integer.parseInt(nowTimes);
        if (times < 9999) {
            times++;
        }
        String newTimes = times + "";
        for (int i = 4 - newTimes.length(); i > 0; i--) {
            newTimes = "0" + newTimes;
        }
        return newTimes;
    }
}
