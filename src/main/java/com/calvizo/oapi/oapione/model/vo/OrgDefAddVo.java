/*
 * Describes a new department for a create request: its own code and name, which the API docs mark
 * required, an optional parent department code, a sort position and a description. Values pass
 * through the getters and setters unchanged.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description="部门信息")
public class OrgDefAddVo {

    @ApiModelProperty(value = "本部门编号",required = true)
    private String curCode;

    /**
     * Optional in the docs, and nothing here supplies a default, so a department can arrive with a
     * null parent code.
     */
    @ApiModelProperty(value = "上级部门编码")
    private String parentOrgCode;

    @ApiModelProperty(value = "本部门名称",required = true)
    private String curName;

    /**
     * Integer wrapper, so a sort position that is not given stays null instead of 0.
     */
    @ApiModelProperty(value = "部门排序")
    private Integer orgPos;

    @ApiModelProperty(value = "描述信息")
    private String description;

    public String getCurCode() {
        return curCode;
    }

    public void setCurCode(String curCode) {
        this.curCode = curCode;
    }

    public String getParentOrgCode() {
        return parentOrgCode;
    }

    public void setParentOrgCode(String parentOrgCode) {
        this.parentOrgCode = parentOrgCode;
    }

    public String getCurName() {
        return curName;
    }

    public void setCurName(String curName) {
        this.curName = curName;
    }

    public Integer getOrgPos() {
        return orgPos;
    }

    public void setOrgPos(Integer orgPos) {
        this.orgPos = orgPos;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
