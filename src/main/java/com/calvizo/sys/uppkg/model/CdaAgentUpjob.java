/*
 * Maps one upgrade job to table t_cda_agent_upjob through MyBatis-Plus, linking it to a package by
 * uppkgId and recording its target robots, status and result counts. The public column-name
 * constants are reused in the @TableField annotations, so query code and the mapping share one
 * spelling of each column.
 */
package com.calvizo.sys.uppkg.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModelProperty;

@TableName("t_cda_agent_upjob")
public class CdaAgentUpjob extends ISearchEntity {
    /**
     * uppkgId
     **/
    public static final String UPPKG_ID ="UPPKG_ID";
    /**
     * id
     **/
    public static final String ID ="ID";
    /**
     * upJobName
     **/
    public static final String UP_JOB_NAME ="UP_JOB_NAME";
    /**
     * upJobDesc
     **/
    public static final String UP_JOB_DESC ="UP_JOB_DESC";
    /**
     * 上升级机器人
     */
    public static final String ALL ="-all-";
    public static final String DELIMITER ="::";

    @ApiModelProperty(notes = "升级包ID")
    @TableField(UPPKG_ID)
    private Long uppkgId;

    @ApiModelProperty(notes = "升级任务名称")
    @TableField(UP_JOB_NAME)
    private String upJobName;

    /**
     * Integer rather than int, so a row can hold null; per the note, 0 means enabled and 1
     * disabled.
     */
    @ApiModelProperty(notes = "任务状态 0启用 1停用")
    @TableField("STATUS")
    private Integer status;

    @ApiModelProperty(notes = "备注描述")
    @TableField(UP_JOB_DESC)
    private String upJobDesc;

    /**
     * Per the note, holds either * for every robot or a comma-separated list of robot IDs, for
     * example 12,15 targets two robots.
     */
    @ApiModelProperty(notes = "目标机器人 * 代表全部机器人 指定机器人时， 多个用英文半角逗号分割 带入的是机器人ID")
    @TableField("UP_ROBOTS")
    private String upRobots;

    /**
     * Boxed Boolean, so an unset value is null rather than false.
     */
    @ApiModelProperty(notes = "升级完成提示 true 提示 false 不提示")
    @TableField("UP_END_TIP")
    private Boolean upEndTip;

    /**
     * Counts only successful upgrades; with upNums at 10 and this at 7, three attempts failed.
     */
    @ApiModelProperty(notes = "升级成功机器人数")
    @TableField("UP_OK_NUMS")
    private Long upOkNums;

    /**
     * Counts every attempt, failed ones included, per its note.
     */
    @ApiModelProperty(notes = "升级数量 包括失败数量")
    @TableField("UP_NUMS")
    private Long upNums;

    public Long getUppkgId() {
        return uppkgId;
    }

    public void setUppkgId(Long uppkgId) {
        this.uppkgId = uppkgId;
    }

    public String getUpJobName() {
        return upJobName;
    }

    public void setUpJobName(String upJobName) {
        this.upJobName = upJobName;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getUpJobDesc() {
        return upJobDesc;
    }

    public void setUpJobDesc(String upJobDesc) {
        this.upJobDesc = upJobDesc;
    }

    public String getUpRobots() {
        return upRobots;
    }

    public void setUpRobots(String upRobots) {
        this.upRobots = upRobots;
    }

    public Boolean getUpEndTip() {
        return upEndTip;
    }

    public void setUpEndTip(Boolean upEndTip) {
        this.upEndTip = upEndTip;
    }

    public Long getUpOkNums() {
        return upOkNums;
    }

    public void setUpOkNums(Long upOkNums) {
        this.upOkNums = upOkNums;
    }

    public Long getUpNums() {
        return upNums;
    }

    public void setUpNums(Long upNums) {
        this.upNums = upNums;
    }
}
