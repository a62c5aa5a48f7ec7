/*
 * MyBatis-Plus entity for table t_kibana_placeholder. Each row ties a placeholder key to a Kibana
 * share URL entry through kibanaUrlId, with a value used in the admin case and the name of a field
 * in a UserDetailVo object. It only stores these values; no substitution happens here.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@TableName("t_kibana_placeholder")
@ApiModel(value = "kibana占位符配置表")
public class KibanaPlaceholder extends ISearchEntity {

    @ApiModelProperty(value = "Kibana分享url菜单id")
    private Long kibanaUrlId;

    @ApiModelProperty(value = "占位符key")
    private String placeHolder;

    @ApiModelProperty(value = "admin的特殊处理")
    private String adminPlace;

    /**
     * Holds a field name as plain text; nothing here checks that the name exists on UserDetailVo.
     */
    @ApiModelProperty(value = "对象字段名在UserDetailVo对象中的字段")
    private String objField;

    public String getAdminPlace() {
        return adminPlace;
    }

    public void setAdminPlace(String adminPlace) {
        this.adminPlace = adminPlace;
    }

    public Long getKibanaUrlId() {
        return kibanaUrlId;
    }

    public void setKibanaUrlId(Long kibanaUrlId) {
        this.kibanaUrlId = kibanaUrlId;
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
    }

    public String getObjField() {
        return objField;
    }

    public void setObjField(String objField) {
        this.objField = objField;
    }
}
