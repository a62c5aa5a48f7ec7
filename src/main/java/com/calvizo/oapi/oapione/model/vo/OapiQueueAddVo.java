/*
 * Carries the request to create a task queue. Its Bean Validation constraints fire only when
 * validation runs with the AddGroup group. Under that group, queueName and orgCode must be
 * non-blank, queueMaxItems must be 1 to 10000, failTryTimes must be 0 to 99999, and queueDesc can
 * be at most 250 characters. Field initialisers supply the size, retry and timeout values when the
 * client leaves them out.
 */
package com.calvizo.oapi.oapione.model.vo;

import com.calvizo.common.validator.group.AddGroup;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

@ApiModel(description = "新增空间条件")
public class OapiQueueAddVo {
    /** 任务空间名 */
    @ApiModelProperty(value = "任务空间名", required = true)
    @NotBlank(message = "queueName", groups = AddGroup.class)
    private String queueName;

    /** 空间最大数 */
    @ApiModelProperty(value = "空间最大数 1~10000", required = true)
    @Max(value = 10000, message = "空间最大数 1~10000", groups = AddGroup.class)
    @Min(value = 1, message = "空间最大数 1~10000", groups = AddGroup.class)
    private Long queueMaxItems = 500l;

    /** 失败尝试次数 */
    @ApiModelProperty(value = "失败尝试次数 0~99999", required = true)
    @Max(value = 99999, message = "失败尝试次数 0~99999", groups = AddGroup.class)
    @Min(value = 0, message = "失败尝试次数 0~99999", groups = AddGroup.class)
    private Integer failTryTimes = 0;

    /** 任务空间描述 */
    @ApiModelProperty(value = "任务空间描述", required = false)
    @Size(min = 0, max = 250, message = "queueDesc长度只能为0~250,", groups = AddGroup.class)
    private String queueDesc;

    /** 机器人编号 */
    @ApiModelProperty(value = "机器人编号", required = false)
    private String robotsNo;

    /** 所属部门编号 */
    @ApiModelProperty(value = "所属部门编号", required = false)
    @NotBlank(message = "orgCode", groups = AddGroup.class)
    private String orgCode;

    /** 超时时间 */
    @ApiModelProperty(value = "超时时间，单位分钟", required = false)
    private Long timeOut = 0L;

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public Long getQueueMaxItems() {
        return queueMaxItems;
    }

    public void setQueueMaxItems(Long queueMaxItems) {
        this.queueMaxItems = queueMaxItems;
    }

    public Integer getFailTryTimes() {
        return failTryTimes;
    }

    public void setFailTryTimes(Integer failTryTimes) {
        this.failTryTimes = failTryTimes;
    }

    public String getQueueDesc() {
        return queueDesc;
    }

    public void setQueueDesc(String queueDesc) {
        this.queueDesc = queueDesc;
    }

    public String getRobotsNo() {
        return robotsNo;
    }

    public void setRobotsNo(String robotsNo) {
        this.robotsNo = robotsNo;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public Long getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(Long timeOut) {
        this.timeOut = timeOut;
    }
}
