package com.valretix.ads.checker.bean;

/**
 * One log line for the log panel: the message, and the time stamped when it reaches the UI thread.
 */
public class LogBean {
    private String message;
    private String time;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
