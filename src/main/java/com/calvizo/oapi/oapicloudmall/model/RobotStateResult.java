/*
 * Carries one nullable Boolean telling the caller whether a matching cloud robot was counted.
 */
package com.calvizo.oapi.oapicloudmall.model;

/**
 * 内置机器人是否存在返回对象
 *
 */
public class RobotStateResult {

    /**
     * 是否存在
     */
    private Boolean isExist;

    public Boolean getIsExist() {
        return isExist;
    }

    public void setIsExist(Boolean exist) {
        isExist = exist;
    }
}
