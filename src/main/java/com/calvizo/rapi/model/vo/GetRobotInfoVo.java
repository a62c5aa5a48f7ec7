/*
 * Carries one robot's details for search results or API responses: the database id, alias,
 * department code and name, the current identity, and two licence totals. It is a plain holder
 * with no logic; values are set by callers and read back unchanged, and the swagger annotations
 * only describe each field in generated API docs.
 */
package com.calvizo.rapi.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

public class GetRobotInfoVo extends ISearchEntityVo {
    @ApiModelProperty(value = "机器人在数据库中id值")
    private Long id;
    @ApiModelProperty(value = "机器人别名")
    private String agentAlias;
    @ApiModelProperty(value = "机器人部门编号")
    private String orgCode;
    @ApiModelProperty(value = "当前部门名称")
    private String curOrgName;
    @ApiModelProperty(value = "当前身份id")
    private Long idenId;
    @ApiModelProperty(value = "当前身份名称")
    private String idenName;
    @ApiModelProperty(value = "后台机器人许可总数")
    private Integer totalRobots;
    @ApiModelProperty(value = "场景机器人许可总数")
    private Integer totalScenes;

    /**
     * Overrides the inherited id accessor so that code holding this object as an ISearchEntityVo
     * reads and writes this class's own id field.
     */
    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public String getAgentAlias() {
        return agentAlias;
    }

    public void setAgentAlias(String agentAlias) {
        this.agentAlias = agentAlias;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getCurOrgName() {
        return curOrgName;
    }

    public void setCurOrgName(String curOrgName) {
        this.curOrgName = curOrgName;
    }

    public Long getIdenId() {
        return idenId;
    }

    public void setIdenId(Long idenId) {
        this.idenId = idenId;
    }

    public String getIdenName() {
        return idenName;
    }

    public void setIdenName(String idenName) {
        this.idenName = idenName;
    }

    /**
     * Boxed Integer: returns null when never set, so unboxing it into an int throws
     * NullPointerException; treat null as no count.
     */
    public Integer getTotalRobots() {
        return totalRobots;
    }

    public void setTotalRobots(Integer totalRobots) {
        this.totalRobots = totalRobots;
    }

    public Integer getTotalScenes() {
        return totalScenes;
    }

    public void setTotalScenes(Integer totalScenes) {
        this.totalScenes = totalScenes;
    }
}
