/*
 * Links a process code to a user or organization, stored in t_rpa_proc_user_map through
 * MyBatis-Plus. Lombok generates only getters and setters, so equals and hashCode are inherited.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

@TableName("t_rpa_proc_user_map")
@Getter
@Setter
@ApiModel("使用者表")
public class ProcUserMap extends ISearchEntity {


    private static final long serialVersionUID = -7623901961450061297L;

    /**
     * Upper-case column names for query conditions; userId has no such constant.
     */
    public static final String PROC_CODE = "PROC_CODE";
    public static final String ORG_CODE = "ORG_CODE";

    @ApiModelProperty("流程编号")
    private String procCode;
    @ApiModelProperty("部门编号级联")
    private String orgCode;
    @ApiModelProperty("使用者id。可能是用户id 或者部门id")
    private Long userId;
}
