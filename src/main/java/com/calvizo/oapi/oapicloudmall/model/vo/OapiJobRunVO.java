/*
 * Request body for submitting a run, carrying process identity, version, file, publish time, work
 * status and optional parameters, all as strings. runTask requires every field except params to be
 * non-blank. It parses publishTime into a timestamp and matches workStatus against ProcessesStatus
 * codes. When params is present, runTask parses it as a JSON array.
 */
package com.calvizo.oapi.oapicloudmall.model.vo;

import io.swagger.annotations.ApiModel;

/**
 * 运行任务请求参数
 */
@ApiModel("流程信息")
public class OapiJobRunVO {

    private String procFile;

    private String studioVer;

    private String procVer;

    private String procCode;

    private String procName;

    private String publishTime;

    private String workStatus;

    /**
     * Not stored on the job; runTask passes it straight to RpaJobService.addJob.
     */
    private String proChange;

    /**
     * Optional; when non-blank it must be a JSON array, which runTask re-serialises and
     * Base64-encodes into the job's parameter.
     */
    private String params;

    public String getProcVer() {
        return procVer;
    }

    public void setProcVer(String procVer) {
        this.procVer = procVer;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getProcFile() {
        return procFile;
    }

    public void setProcFile(String procFile) {
        this.procFile = procFile;
    }

    public String getStudioVer() {
        return studioVer;
    }

    public void setStudioVer(String studioVer) {
        this.studioVer = studioVer;
    }

    public String getProcCode() {
        return procCode;
    }

    public void setProcCode(String procCode) {
        this.procCode = procCode;
    }

    public String getProcName() {
        return procName;
    }

    public void setProcName(String procName) {
        this.procName = procName;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public String getWorkStatus() {
        return workStatus;
    }

    public void setWorkStatus(String workStatus) {
        this.workStatus = workStatus;
    }

    public String getProChange() {
        return proChange;
    }

    public void setProChange(String proChange) {
        this.proChange = proChange;
    }
}
