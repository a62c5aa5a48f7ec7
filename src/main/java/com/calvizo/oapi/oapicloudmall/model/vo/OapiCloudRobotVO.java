/*
 * Request body for the job-result endpoint, holding only the job number; the controller rejects it
 * when blank.
 */
package com.calvizo.oapi.oapicloudmall.model.vo;

import io.swagger.annotations.ApiParam;

/**
 * 机器人VO
 *
 */
public class OapiCloudRobotVO {

    @ApiParam(value = "任务编号",required = true)
    private String jobNo;

    public String getJobNo() {
        return jobNo;
    }

    public void setJobNo(String jobNo) {
        this.jobNo = jobNo;
    }
}
