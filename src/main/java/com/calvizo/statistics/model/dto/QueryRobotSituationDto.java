/*
 * Bundles the filters of a robot statistics query on top of ISearchEntityVo, each a nullable field
 * exposed by Lombok getters and setters.
 */
package com.calvizo.statistics.model.dto;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

@Data
public class QueryRobotSituationDto extends ISearchEntityVo {

    /**
     * Fixed serialization version; keep it unless old serialized forms must stop matching.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 租户Id
     */
    @ApiModelProperty(value = "租户ID")
    private String tenantId;
    /**
     * 相对时间
     */
    @ApiModelProperty(value = "相对时间类型")
    private String timeType;
    /**
     * 机器人类型
     */
    @ApiModelProperty(value = "机器人类型")
    private String agentType;

    /**
     * Nothing here checks this list, so it may be null or empty.
     */
    @ApiModelProperty(value = "用户授权的部门orgCode集合")
    private List<String> authOrgCodes;

    /**
     * Single department code, kept apart from authOrgCodes.
     */
    private String orgCode;
    /**
     * 统计日期类型, day 按天统计 month 按月统计
     */
    @ApiModelProperty(value = "统计日期类型, day 按天统计 month 按月统计")
    private String statisticsDateType;

    @ApiModelProperty(value = "搜索参数")
    private String searchParam;

    /**
     * Boxed types stay null when unset instead of defaulting to zero.
     */
    private Long laborCost;

    private Integer timeMultiple;

    private String agentNoShow;

    private String orgCodeShow;

    private String scheduleIdShow;

    private String procCodeShow;

}
