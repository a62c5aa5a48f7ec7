/*
 * MyBatis-Plus entity for table t_kibana_url pairing a menu id with a Kibana share URL that
 * carries parameters. It also holds menu name, URL, component, redirect and display order.
 * Alongside these it declares string constants: two marker tokens, a key name and single
 * punctuation characters.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@TableName("t_kibana_url")
@ApiModel(value = "kibana报表rul配置")
public class KibanaUrl extends ISearchEntity {

    /**
     * Marker tokens wrapped in #- and -#; this class only declares them and never replaces them
     * inside kibanaUrl.
     */
    public final static  String VALUE_APPYLUSER = "#-applyUser-#";

    public final static  String VALUE_RUNAPPYLUSER = "#-runApplyUser-#";

    public final static  String KEY_APPYLUSER = "APPLY_USERS";

    public final static  String BAR = "-";

    public final static  String COLON = ":";

    /**
     * A one-character string holding a double quote.
     */
    public final static  String MARKS = "\"";

    /**
     * A single backslash character; the literal is doubled only because Java requires escaping.
     */
    public final static  String BACKSLASH = "\\";

    @ApiModelProperty(value = "菜单ID")
    private Long menuId;


    @ApiModelProperty(value = "kibana分享url 带参数信息")
    private String kibanaUrl;

    private String menuName;

    private String menuUrl;

    private String component;

    private String redirect;

    /**
     * Boxed Integer, so the order can be null when unset.
     */
    private Integer showOrder;



    public String getMenuName() {
        return menuName;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public String getMenuUrl() {
        return menuUrl;
    }

    public void setMenuUrl(String menuUrl) {
        this.menuUrl = menuUrl;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getRedirect() {
        return redirect;
    }

    public void setRedirect(String redirect) {
        this.redirect = redirect;
    }

    public Integer getShowOrder() {
        return showOrder;
    }

    public void setShowOrder(Integer showOrder) {
        this.showOrder = showOrder;
    }

    public Long getMenuId() {
        return menuId;
    }

    public void setMenuId(Long menuId) {
        this.menuId = menuId;
    }

    public String getKibanaUrl() {
        return kibanaUrl;
    }

    public void setKibanaUrl(String kibanaUrl) {
        this.kibanaUrl = kibanaUrl;
    }
}
