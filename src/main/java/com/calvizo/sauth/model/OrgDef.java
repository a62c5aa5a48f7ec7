/*
 * Entity of one department row, with its path codes and names, parent links and ordering; three
 * extra fields carry tree and view data that never reach the table.
 */
package com.calvizo.sauth.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;
import com.calvizo.sauth.model.vo.SlotsVo;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * 部门表 实体类。orgCode/orgName 为全路径（如 "-A-B-"），curCode/curName 为本级。
 */
@TableName("t_org_def")
@Data
@EqualsAndHashCode(callSuper = true)
public class OrgDef extends ISearchEntity {
    private static final long serialVersionUID = 1L;

    /** 顶级部门的父ID */
    public static final Long NULL_ROOT_ID = 0L;

    @ApiModelProperty("部门全路径编码")
    private String orgCode;
    @ApiModelProperty("部门全路径名称")
    private String orgName;
    @ApiModelProperty("本级编码")
    private String curCode;
    @ApiModelProperty("本级名称")
    private String curName;
    @ApiModelProperty("祖先ID路径，以-分隔")
    private String curParentId;
    /**
     * Top-level departments hold NULL_ROOT_ID here.
     */
    @ApiModelProperty("上级部门ID，顶级为0")
    private Long parentOrgId;
    @ApiModelProperty("上级部门编码")
    private String parentOrgCode;
    @ApiModelProperty("上级部门名称")
    private String parentOrgName;
    @ApiModelProperty("排序")
    private Integer orgPos;
    @ApiModelProperty("来源 sys/ad/third")
    private String orgSource;
    @ApiModelProperty("描述")
    private String description;

    /**
     * isAll, childOrgs and slots are marked exist = false, so MyBatis-Plus skips them in SQL and
     * they are null on rows read from the table.
     */
    @TableField(exist = false)
    private Boolean isAll;
    @TableField(exist = false)
    private List<OrgDef> childOrgs;
    @TableField(exist = false)
    private SlotsVo slots;
}
