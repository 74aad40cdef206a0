/*
 * Holds an onboarding reply: a DataBean with one message string and an sTime kept as a long.
 */
package com.dallator.cnArcher.model;

public class OnBoardSucess {

    private DataBean data;

    private long sTime;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public long getSTime() {
        return sTime;
    }

    public void setSTime(long sTime) {
        this.sTime = sTime;
    }

    @Override
    public String toString() {
        if (data == null) {
            return "Data Bean is null";
        } else {
            // DataBean does not override toString, so this prints Object's default
            // class-name-and-hash form, not the message text.
            return "Data Bean :: " + data.toString() ;
        }
    }

    public static class DataBean {
        private String message;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
