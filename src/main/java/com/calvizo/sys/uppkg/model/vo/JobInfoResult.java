/*
 * Answer to a terminal's upgrade query: with action nothing the terminal has no upgrade, and with
 * update it gets the job upJobId at the given version.
 */
package com.calvizo.sys.uppkg.model.vo;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 终端查询到的升级信息
 */
@Data
public class JobInfoResult {

    @ApiModelProperty("nothing：无升级；update：需升级")
    private String action;

    @ApiModelProperty("升级任务id")
    private Long upJobId;

    @ApiModelProperty("升级包版本")
    private String version;

    private List<Map<String, String>> agentUncode;

    private Boolean allAgent;
}
