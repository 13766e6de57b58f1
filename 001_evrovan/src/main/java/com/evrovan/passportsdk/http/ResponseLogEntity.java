package com.evrovan.passportsdk.http;

/**
 * What one request leaves for the response log: the URL sent, start and stop times and their gap in
 * milliseconds, the last exception's class name, the HTTP code and the passport "status".
 */
public class ResponseLogEntity {

    private String url;
    private long startTime;
    private long stopTime;
    private long timeGap;
    private String reportException;
    private String httpResponseCode;
    private String passportResponseCode;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStopTime() {
        return stopTime;
    }

    public void setStopTime(long stopTime) {
        this.stopTime = stopTime;
    }

    public long getTimeGap() {
        return timeGap;
    }

    public void setTimeGap(long timeGap) {
        this.timeGap = timeGap;
    }

    public void setReportException(String reportException) {
        this.reportException = reportException;
    }

    public String getHttpResponseCode() {
        return httpResponseCode;
    }

    public void setHttpResponseCode(String httpResponseCode) {
        this.httpResponseCode = httpResponseCode;
    }

    public String getPassportResponseCode() {
        return passportResponseCode;
    }

    public void setPassportResponseCode(String passportResponseCode) {
        this.passportResponseCode = passportResponseCode;
    }
}
