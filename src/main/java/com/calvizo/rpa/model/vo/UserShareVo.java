/*
 * Input for sharing a schedule. jobId holds the schedule id, userIds is a comma-separated list of
 * user ids, and userName is hidden from the API docs.
 */
package com.calvizo.rpa.model.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 调度分享给使用者的参数
 */
@Data
public class UserShareVo {

    @ApiModelProperty(value = "调度id")
    private Long jobId;

    @ApiModelProperty(value = "使用者id，逗号分隔多个")
    private String userIds;

    @ApiModelProperty(value = "登录用户名", hidden = true)
    private String userName;
}
