/*
 * Response model for a job-result query. The service fills it by copying same-named properties
 * from a stored RpaJob, then sets the time and duration fields from the job's own values. Times
 * and run duration are kept as strings, so they are formatted before returning rather than copied
 * directly. The filePath field starts as an empty list, so getFilePath returns an empty list
 * rather than null when a job has no shared files, unless setFilePath is given null.
 */
package com.calvizo.oapi.oapicloudmall.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务信息
 */
@ApiModel("任务信息")
public class OapiCloudRpaJobVo {

    @ApiModelProperty("流程编号")
    private String procCode;

    @ApiModelProperty("流程名称")
    private String procName;

    @ApiModelProperty("流程版本")
    private String procVer;

    @ApiModelProperty("状态：running:正在运行pending:待执行success:运行成功failed:已经失败stopping:准备停止stopped:已停止pendout:等待超时")
    private String status;

    /**
     * Set by the service from the job's start timestamp only when one exists; a job with no start
     * time leaves this null unless copyProperties found a String property of the same name.
     */
    @ApiModelProperty("开始运行时间")
    private String startTime;

    /**
     * Filled the same way as startTime; a job with a null end time, such as one still running,
     * normally keeps this null.
     */
    @ApiModelProperty("结束运行时间")
    private String endTime;

    /**
     * Holds the duration as produced by DateUtils.secondFormateTime from the stored seconds value,
     * not the raw number.
     */
    @ApiModelProperty("运行时长秒")
    private String runTimeSec;

    @ApiModelProperty("任务调度ID")
    private Long scheduleId;

    @ApiModelProperty("调度名称")
    private String schName;

    @ApiModelProperty("产生方式")
    private String produceType;

    @ApiModelProperty("当前执行机器人")
    private String currRobotNo;

    @ApiModelProperty("当前执行机器人名称")
    private String currRobotName;

    @ApiModelProperty("流程文件")
    private String procFile;

    @ApiModelProperty("异常名称")
    private String exceptionName;

    @ApiModelProperty("异常内容")
    private String exceptionContent;

    /**
     * Each entry is the configured share-file URL prefix joined directly to a stored file path.
     */
    @ApiModelProperty("文件路径数组")
    private List<String> filePath = new ArrayList<>();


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

    public String getProcVer() {
        return procVer;
    }

    public void setProcVer(String procVer) {
        this.procVer = procVer;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getRunTimeSec() {
        return runTimeSec;
    }

    public void setRunTimeSec(String runTimeSec) {
        this.runTimeSec = runTimeSec;
    }

    public Long getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(Long scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getSchName() {
        return schName;
    }

    public void setSchName(String schName) {
        this.schName = schName;
    }

    public String getProduceType() {
        return produceType;
    }

    public void setProduceType(String produceType) {
        this.produceType = produceType;
    }

    public String getCurrRobotNo() {
        return currRobotNo;
    }

    public void setCurrRobotNo(String currRobotNo) {
        this.currRobotNo = currRobotNo;
    }

    public String getCurrRobotName() {
        return currRobotName;
    }

    public void setCurrRobotName(String currRobotName) {
        this.currRobotName = currRobotName;
    }

    public String getProcFile() {
        return procFile;
    }

    public void setProcFile(String procFile) {
        this.procFile = procFile;
    }

    public String getExceptionName() {
        return exceptionName;
    }

    public void setExceptionName(String exceptionName) {
        this.exceptionName = exceptionName;
    }

    public String getExceptionContent() {
        return exceptionContent;
    }

    public void setExceptionContent(String exceptionContent) {
        this.exceptionContent = exceptionContent;
    }

    public List<String> getFilePath() {
        return filePath;
    }

    /**
     * Replaces the list reference itself, so passing null removes the empty default.
     */
    public void setFilePath(List<String> filePath) {
        this.filePath = filePath;
    }

}
