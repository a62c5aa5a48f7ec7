/*
 * Maps one row of t_rpa_sched_user_map through MyBatis-Plus, tying a schedule id to a user id and
 * a department code. It holds only plain accessors that store values as given.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * <p>
 * 使用者表
 * </p>
 */
@TableName("t_rpa_sched_user_map")
@ApiModel("使用者表")
public class SchedUserMap extends ISearchEntity {

    /**
     * Holds the upper-case text SCHED_ID, unlike the lower-case column strings declared in
     * TRpaShareFile.
     */
    public static final String SCHED_ID = "SCHED_ID";

    @ApiModelProperty("调度id")
    private Long schedId;

    @ApiModelProperty("部门编号级联")
    private String orgCode;

    @ApiModelProperty("用户id")
    private Long userId;

    public Long getSchedId() {
        return schedId;
    }

    public void setSchedId(Long schedId) {
        this.schedId = schedId;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

}
