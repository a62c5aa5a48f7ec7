/*
 * Carries the parameters of a log search: job and session numbers, a filter expression, export
 * type and an action. It also holds second offsets, a window-log switch, a playback label, end
 * position, video end time and a last-one flag. The public constants give the action texts play
 * and monitoring and the last-one values 1 and 0, so callers compare against them instead of
 * literals.
 */
package com.calvizo.rpa.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

public class LogSearchVo extends ISearchEntityVo {

    public static final String ACTION_PLAY = "play";
    public static final String ACTION_MONITORING = "monitoring";
    /**
     * These are Integer constants, so compare them with equals. Using == on boxed Integers only
     * reliably matches within the cached range -128 to 127, and ES_SIZE at 9000 lies outside it.
     */
    public static final Integer LAST_ONE_TRUE = 1;
    public static final Integer LAST_ONE_FALSE = 0;
    public static final Integer ES_SIZE = 9000;

    @ApiModelProperty("任务编号")
    private String jobNo;

    private String sessionNo;

    @ApiModelProperty("表达式")
    private String filter;

    @ApiModelProperty("文件导出类型")
    private String exportType;

    @ApiModelProperty("日志执行类型")
    private String action;

    private Integer seconds;

    private Integer endSeconds;

    /**
     * Starts at 0 rather than null, so a request that omits it still yields 0 from getWindows.
     */
    @ApiModelProperty("是否展示窗口日志")
    private Integer windows = 0;

    private Integer playLabel;

    private Long endPosition;

    private String videoEndTime;

    private Integer lastOne;

    public String getJobNo() {
        return jobNo;
    }

    public void setJobNo(String jobNo) {
        this.jobNo = jobNo;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * Overrides the parent's getExportType, so code holding this object as an ISearchEntityVo gets
     * this class's exportType.
     */
    @Override
    public String getExportType() {
        return exportType;
    }

    public void setExportType(String exportType) {
        this.exportType = exportType;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Integer getSeconds() {
        return seconds;
    }

    public void setSeconds(Integer seconds) {
        this.seconds = seconds;
    }

    public Integer getEndSeconds() {
        return endSeconds;
    }

    public void setEndSeconds(Integer endSeconds) {
        this.endSeconds = endSeconds;
    }

    public Integer getWindows() {
        return windows;
    }

    public void setWindows(Integer windows) {
        this.windows = windows;
    }

    public String getSessionNo() {
        return sessionNo;
    }

    public void setSessionNo(String sessionNo) {
        this.sessionNo = sessionNo;
    }

    public Integer getPlayLabel() {
        return playLabel;
    }

    public void setPlayLabel(Integer playLabel) {
        this.playLabel = playLabel;
    }

    public Long getEndPosition() {
        return endPosition;
    }

    public void setEndPosition(Long endPosition) {
        this.endPosition = endPosition;
    }

    public String getVideoEndTime() {
        return videoEndTime;
    }

    public void setVideoEndTime(String videoEndTime) {
        this.videoEndTime = videoEndTime;
    }

    public Integer getLastOne() {
        return lastOne;
    }

    public void setLastOne(Integer lastOne) {
        this.lastOne = lastOne;
    }
}
