/*
 * Summarises a process's runs: run and error counts, the last job's status, time and id, and
 * whether video was recorded. The counts are ints and default to 0, while whetherVideo is a
 * Boolean that stays null until set. The last job time appears in two fields with different JSON
 * formats, so one object can give both a full form and a short form.
 */
package com.calvizo.rpa.model.vo;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

public class ProcRunDetailVo {
    @ApiModelProperty("运行次数")
    private int runCount;

    @ApiModelProperty("异常次数")
    private int errorCount;

    @ApiModelProperty("最后任务状态")
    private String lastJobStatus;

    /**
     * Jackson writes this as year-month-day hours:minutes:seconds in GMT+8, whatever the server's
     * time zone. The same instant therefore shows eight hours ahead of its UTC clock time.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    @ApiModelProperty("最后任务时间")
    private Timestamp lastJobTime;

    /**
     * Same kind of value with the year left out (pattern MM-dd HH:mm:ss), also in GMT+8. It must
     * be set separately from lastJobTime, because nothing here copies one into the other.
     */
    @JsonFormat(pattern = "MM-dd HH:mm:ss", timezone = "GMT+8")
    @ApiModelProperty("最后任务时间")
    private Timestamp lastJobTimes;

    @ApiModelProperty("最后任务id")
    private Long lastJobId;

    @ApiModelProperty("是否录像")
    private Boolean whetherVideo;

    public int getRunCount() {
        return runCount;
    }

    public void setRunCount(int runCount) {
        this.runCount = runCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public String getLastJobStatus() {
        return lastJobStatus;
    }

    public void setLastJobStatus(String lastJobStatus) {
        this.lastJobStatus = lastJobStatus;
    }

    public Timestamp getLastJobTime() {
        return lastJobTime;
    }

    public void setLastJobTime(Timestamp lastJobTime) {
        this.lastJobTime = lastJobTime;
    }

    public Timestamp getLastJobTimes() {
        return lastJobTimes;
    }

    public void setLastJobTimes(Timestamp lastJobTimes) {
        this.lastJobTimes = lastJobTimes;
    }

    public Long getLastJobId() {
        return lastJobId;
    }

    public void setLastJobId(Long lastJobId) {
        this.lastJobId = lastJobId;
    }

    public Boolean getWhetherVideo() {
        return whetherVideo;
    }

    public void setWhetherVideo(Boolean whetherVideo) {
        this.whetherVideo = whetherVideo;
    }
}
