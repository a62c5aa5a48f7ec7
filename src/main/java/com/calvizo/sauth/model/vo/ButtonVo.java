package com.calvizo.sauth.model.vo;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 按钮授权保存参数：角色在某页面菜单下授权的按钮菜单ID
 */
@Data
public class ButtonVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long menuId;

    private Long roleId;

    /**
     * Button menu IDs granted to roleId under the page menu menuId.
     */
    private List<Long> buttons;
}
