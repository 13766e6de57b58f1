/*
 * Stand-in for the China Telecom account SDK (cn.com.chinatelecom.account.api), which can't be had here.
 * Timeouts of a request in milliseconds: connect, read, and whole request. The stand-in answers
 * at once, without network, so it only keeps them.
 */
package cn.com.chinatelecom.account.api;

public class CtSetting {

    private final int mConnTimeout;
    private final int mReadTimeout;
    private final int mTotalTimeout;

    public CtSetting(int connTimeout, int readTimeout, int totalTimeout) {
        mConnTimeout = connTimeout;
        mReadTimeout = readTimeout;
        mTotalTimeout = totalTimeout;
    }

    @Override
    public String toString() {
        return "CtSetting{connTimeout=" + mConnTimeout + ", readTimeout=" + mReadTimeout + ", totalTimeout="
                + mTotalTimeout + "}";
    }
}
