/*
 * Stand-in for the China Telecom account SDK (cn.com.chinatelecom.account.api), which can't be had here.
 * Receives the answer of a CtAuth request as JSON text.
 */
package cn.com.chinatelecom.account.api;

public interface ResultListener {

    void onResult(String result);
}
