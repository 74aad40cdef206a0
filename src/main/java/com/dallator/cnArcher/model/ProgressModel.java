package com.dallator.cnArcher.model;

/**
 * One step shown in a progress list: its message and how it stands.
 */
public class ProgressModel {
    private String msg;
    private ProgressStatus status;

    /**
     * A step that has just started.
     */
    public ProgressModel(String msg) {
        this(msg, ProgressStatus.IN_PROGRESS);
    }

    public ProgressModel(String msg, ProgressStatus status) {
        this.msg = msg;
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public ProgressStatus getStatus() {
        return status;
    }

    public void setStatus(ProgressStatus status) {
        this.status = status;
    }
}
