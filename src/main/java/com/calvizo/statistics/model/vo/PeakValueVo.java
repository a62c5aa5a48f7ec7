/*
 * Serializable value object pairing a minute-level time string with the peak count recorded at
 * that moment.
 */
package com.calvizo.statistics.model.vo;

import java.io.Serializable;

import lombok.Data;

/**
 * 某一时刻的峰值（运行中的机器人数、等待中的任务数）
 */
@Data
public class PeakValueVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 统计时刻 yyyy-MM-dd HH:mm */
    private String execDate;

    /** 峰值 */
    private Long value;
}
