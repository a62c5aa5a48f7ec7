/*
 * Describes a change to an existing department, picked out by its primary key id, with a new name,
 * sort position and description. Unlike OrgDefAddVo it carries no department code or parent code,
 * so it cannot express a change to either.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description="修改部门信息")
public class OrgDefEditVo {
    /**
     * Protected, unlike the other fields, so subclasses and classes in this package can use it
     * directly. Only this field is marked required; the rest may arrive null.
     */
    @ApiModelProperty(value = "主键ID",required = true)
    protected Long id;

    @ApiModelProperty(value = "本部门名称")
    private String curName;

    @ApiModelProperty(value = "部门排序")
    private Integer orgPos;

    @ApiModelProperty(value = "描述信息")
    private String description;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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
