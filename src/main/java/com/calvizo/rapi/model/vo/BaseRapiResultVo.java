package com.calvizo.rapi.model.vo;

import lombok.Data;

/**
 * 机器人心跳返回：action 为 proc_run / proc_stop / nothing
 */
@Data
public class BaseRapiResultVo {

    /**
     * Subclasses use mostly snake_case field names, and these become the JSON keys as written.
     */
    private String action;
}
