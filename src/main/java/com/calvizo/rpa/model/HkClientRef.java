/*
 * MyBatis-Plus entity for table t_rpa_hk_client_ref that links one housekeeper id (hkId) to one
 * terminal id (agentId) and records a management flag and a desktop status for that pair; it only
 * holds data through accessors.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "桌面管家客户端关联表")
@TableName("t_rpa_hk_client_ref")
public class HkClientRef extends ISearchEntity {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "管家ID")
    private Long hkId;

    @ApiModelProperty(value = "终端ID")
    private Long agentId;

    /**
     * Boxed Boolean, so besides true and false it is null until set.
     */
    @ApiModelProperty(value = "是否管理中")
    private Boolean underManagement;

    /**
     * Free String: the documented codes are succ, failed, unconn and unbind, but the setter
     * accepts any value.
     */
    @ApiModelProperty(value = "桌面状态:succ 已连接;failed 连接失败;unconn 未连接; unbind 未绑定管家")
    private String winStatus;


    public Long getHkId() {
        return hkId;
    }

    public void setHkId(Long hkId) {
        this.hkId = hkId;
    }

    public Long getAgentId() {
        return agentId;
    }

    public void setAgentId(Long agentId) {
        this.agentId = agentId;
    }

    public Boolean getUnderManagement() {
        return underManagement;
    }

    public void setUnderManagement(Boolean underManagement) {
        this.underManagement = underManagement;
    }

    public String getWinStatus() {
        return winStatus;
    }

    public void setWinStatus(String winStatus) {
        this.winStatus = winStatus;
    }
}
