/*
 * Search view object that bundles a user's name, identity ids and licences, keyed by binding type.
 */
package com.calvizo.sauth.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;
import com.calvizo.sys.model.License;

import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.Setter;

import java.util.List;
import java.util.Map;

@Getter
@Setter
public class UserInfoVo extends ISearchEntityVo {

    /**
     * The keys are the binding type strings named in the property description.
     */
    @ApiModelProperty(value = "用户绑定的许可详情,绑定类型,assistant 助手,studio 设计器")
    private Map<String, License> licInfoMap;

    @ApiModelProperty(value = "用户的身份集合")
    private List<Long> idenList;

    private String userName;
}
