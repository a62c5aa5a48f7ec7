/*
 * API filter made of two strings: a department code and a text for searching robot aliases.
 */
package com.calvizo.sys.uppkg.model.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class AgentSearchVO {

    @ApiModelProperty("部门编码")
    private String orgCode;

    @ApiModelProperty("机器人别名搜索")
    private String search;
}
