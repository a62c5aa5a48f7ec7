/*
 * Builds JobStatusFullInfoVo objects fluently. newBuilder sets the id, job number, status and
 * change time. Each further method sets one optional field and returns the same builder, and build
 * hands back the one object that was filled.
 */
package com.calvizo.rpa.jobstatus.utils;

import java.sql.Timestamp;

import com.calvizo.rpa.jobstatus.model.vo.JobStatusFullInfoVo;

/**
 * 构建任务状态变更信息
 */
public class JobStatusFullInofBuilder {

    /**
     * Each builder owns one vo. build returns this same instance without copying it, so a setter
     * called after build still changes it, and calling build twice gives the same object.
     */
    private final JobStatusFullInfoVo vo = new JobStatusFullInfoVo();

    /**
     * Private, so builders come only from newBuilder, which always sets the four base fields.
     */
    private JobStatusFullInofBuilder() {
    }

    public static JobStatusFullInofBuilder newBuilder(Long id, String jobNo, String status) {
        // Stamps the change with the current wall-clock time, taken at the moment the builder is
        // created.
        return newBuilder(id, jobNo, status, new Timestamp(System.currentTimeMillis()));
    }

    /**
     * Use this overload to keep a known change time instead of the current one; the time passed in
     * is stored as is.
     */
    public static JobStatusFullInofBuilder newBuilder(Long id, String jobNo, String status, Timestamp modifyTime) {
        JobStatusFullInofBuilder builder = new JobStatusFullInofBuilder();
        builder.vo.setId(id);
        builder.vo.setJobNo(jobNo);
        builder.vo.setStatus(status);
        builder.vo.setModifyTime(modifyTime);
        return builder;
    }

    public JobStatusFullInofBuilder operType(String operType) {
        vo.setOperType(operType);
        return this;
    }

    public JobStatusFullInofBuilder currRobotNo(String currRobotNo) {
        vo.setCurrRobotNo(currRobotNo);
        return this;
    }

    public JobStatusFullInofBuilder currRobotName(String currRobotName) {
        vo.setCurrRobotName(currRobotName);
        return this;
    }

    public JobStatusFullInofBuilder pendingTime(Long pendingTime) {
        vo.setPendingTime(pendingTime);
        return this;
    }

    public JobStatusFullInofBuilder startTime(Timestamp startTime) {
        vo.setStartTime(startTime);
        return this;
    }

    public JobStatusFullInofBuilder endTime(Timestamp endTime) {
        vo.setEndTime(endTime);
        return this;
    }

    public JobStatusFullInofBuilder runTimes(Integer runTimes) {
        vo.setRunTimes(runTimes);
        return this;
    }

    public JobStatusFullInofBuilder runTimeSec(Long runTimeSec) {
        vo.setRunTimeSec(runTimeSec);
        return this;
    }

    public JobStatusFullInofBuilder description(String description) {
        vo.setDescription(description);
        return this;
    }

    public JobStatusFullInofBuilder exceptionName(String exceptionName) {
        vo.setExceptionName(exceptionName);
        return this;
    }

    public JobStatusFullInofBuilder exceptionContent(String exceptionContent) {
        vo.setExceptionContent(exceptionContent);
        return this;
    }

    public JobStatusFullInofBuilder robotStartTime(Timestamp robotStartTime) {
        vo.setRobotStartTime(robotStartTime);
        return this;
    }

    public JobStatusFullInofBuilder robotEndTime(Timestamp robotEndTime) {
        vo.setRobotEndTime(robotEndTime);
        return this;
    }

    public JobStatusFullInfoVo build() {
        return vo;
    }
}
