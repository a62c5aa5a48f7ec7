/*
 * Operation log record stored in table t_operate_log through MyBatis-Plus, one row per logged user
 * action, recording who acted, the module and action, the result and the request input. Lombok
 * @Data generates the accessors, and because callSuper is true, equals and hashCode also compare
 * the superclass fields. roleName is marked as not existing in the table, so MyBatis-Plus leaves
 * it out of inserts and generated selects.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@ApiModel("操作记录")
@TableName("t_operate_log")
@Data
@EqualsAndHashCode(callSuper = true)
public class OperationLog extends ISearchEntity {
    private static final long serialVersionUID = 407700859506883933L;

    public static final String WEB = "web";
    /**
     * Snake_case column names for building query conditions by column; under MyBatis-Plus's
     * default camel-to-underscore mapping they match the fields below.
     */
    public static final String OPERATE_NAME = "operate_name";
    public static final String ROLE_ID = "role_id";
    public static final String OPERATE_ACTION = "operate_action";
    public static final String STATUS = "status";
    public static final String ORG_CODE = "org_code";

    /**
     * 用户名
     */
    @ApiModelProperty("用户名")
    private String operateName;

    /**
     * 业务模块
     */
    @ApiModelProperty("业务模块")
    private String businessModule;

    /**
     * 操作动作
     */
    @ApiModelProperty("操作动作")
    private String operateAction;

    /**
     * 部门编号
     */
    @ApiModelProperty("部门编号")
    private String orgCode;

    /**
     * 操作结果
     */
    @ApiModelProperty("操作结果")
    private String status;

    /**
     * 操作ip
     */
    @ApiModelProperty("操作ip")
    private String operateIp;

    /**
     * 角色
     */
    @ApiModelProperty("角色")
    private Long roleId;

    /**
     * 角色
     */
    @TableField(exist = false)
    private String roleName;

    /**
     * 身份
     */
    @ApiModelProperty("身份")
    private String identity;

    @ApiModelProperty("结果描述")
    private String statusDesc;

    @ApiModelProperty("入参")
    private String parameter;

}
