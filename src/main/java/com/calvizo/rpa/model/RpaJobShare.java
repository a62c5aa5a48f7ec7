/*
 * Maps one row of t_rpa_job_share through MyBatis-Plus: a user's share of a job, with the share
 * token, an open or close status, an expiry timestamp and an access password. Lombok generates the
 * accessors, and equality also compares the inherited ISearchEntity fields.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.sql.Timestamp;

/**
 * 任务分享
 */
@ApiModel("任务分享")
@TableName("t_rpa_job_share")
@Data
@EqualsAndHashCode(callSuper = true)
public class RpaJobShare extends ISearchEntity {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "任务id")
    private Long jobId;

    @ApiModelProperty(value = "分享者用户ID")
    private Long userId;

    @ApiModelProperty(value = "分享人")
    private String curName;

    @ApiModelProperty(value = "分享TOKEN")
    private String shareToken;

    @ApiModelProperty(value = "分享状态 open 打开分享 close 关闭分享")
    private String status;

    @ApiModelProperty(value = "有效期")
    private Timestamp expiryTime;

    @ApiModelProperty(value = "访问密码")
    private String passwd;
}
