/*
 * Holds two openApi robot settings, a run mode and a start-up flag, in snake_case fields whose
 * accessor names keep the underscores, so the bean properties are proc_run_mode and is_start_up.
 */
package com.calvizo.rpa.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

/**
 * 机器人 openApi
 */
public class RapiRobotVo extends ISearchEntityVo {
    @ApiModelProperty(value = "运行模式")
    private String proc_run_mode;

    /**
     * Unlike isStartUp in the other classes, this flag has no default and stays null until set.
     */
    @ApiModelProperty(value = "是否开机自启动")
    private Boolean is_start_up;

    public String getProc_run_mode() {
        return proc_run_mode;
    }

    public void setProc_run_mode(String proc_run_mode) {
        this.proc_run_mode = proc_run_mode;
    }

    public Boolean getIs_start_up() {
        return is_start_up;
    }

    public void setIs_start_up(Boolean is_start_up) {
        this.is_start_up = is_start_up;
    }
}
