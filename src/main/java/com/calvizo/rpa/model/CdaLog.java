/*
 * MyBatis-Plus entity for table t_cda_log, documented in Swagger as a task run log. It holds a job
 * id, an uploaded log file location, an upload time and an indexed flag, and has no logic beyond
 * getters and setters.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "任务运行日志")
@TableName("t_cda_log")
public class CdaLog extends ISearchEntity {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "任务ID")
    private Long jobId;

    @ApiModelProperty(value = "上传地址")
    private String logFile;

    /**
     * Kept as a String, so no date parsing or JSON date formatting is applied; whatever text is
     * set is stored and returned unchanged.
     */
    @ApiModelProperty(value = "上传时间")
    private String uploadTime;

    /**
     * Primitive int, so a new instance reads 0 and null cannot be held.
     */
    @ApiModelProperty(value = "是否索引")
    private int isIndexed;

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public String getLogFile() {
        return logFile;
    }

    public void setLogFile(String logFile) {
        this.logFile = logFile;
    }

    public String getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(String uploadTime) {
        this.uploadTime = uploadTime;
    }

    public int getIsIndexed() {
        return isIndexed;
    }

    public void setIsIndexed(int isIndexed) {
        this.isIndexed = isIndexed;
    }
}
