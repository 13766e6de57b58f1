/*
 * Stand-in for the China Telecom account SDK (cn.com.chinatelecom.account.api), which can't be had here.
 * The app's logger, to which CtAuth writes what it does.
 */
package cn.com.chinatelecom.account.api;

public interface TraceLogger {

    void debug(String tag, String msg);

    void info(String tag, String msg);

    void warn(String tag, String msg, Throwable throwable);
}
