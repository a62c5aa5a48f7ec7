/*
 * Links a license number to a user ID and a binding type, on top of the fields inherited from
 * ISearchEntityVo. According to its annotation, the binding type takes the text assistant or
 * studio.
 */
package com.calvizo.rpa.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

public class LicenseUserVo extends ISearchEntityVo {

    @ApiModelProperty("许可编号")
    private String licSn;

    @ApiModelProperty("用户ID")
    private String userId;

    @ApiModelProperty("绑定类型: assistant 助手 studio 设计器")
    private String bundType;

    public String getLicSn() {
        return licSn;
    }

    public void setLicSn(String licSn) {
        this.licSn = licSn;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBundType() {
        return bundType;
    }

    public void setBundType(String bundType) {
        this.bundType = bundType;
    }
}
