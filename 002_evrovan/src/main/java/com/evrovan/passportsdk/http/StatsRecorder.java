package com.evrovan.passportsdk.http;

/**
 * Another name for ResponseLogEntity, handed to HttpRequest.setStatistics.
 */
public class StatsRecorder extends ResponseLogEntity {

    public StatsRecorder() {
        super();
    }

    /**
     * The HTTP status, or the negative HttpRequest code.
     */
    public void recordCode(String code) {
        setHttpResponseCode(code);
    }

    /**
     * The passport envelope's "status".
     */
    public void recordStatus(String status) {
        setPassportResponseCode(status);
    }
}
