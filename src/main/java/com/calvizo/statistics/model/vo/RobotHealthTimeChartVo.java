/*
 * Serializable Lombok @Data entry that stores a String date with Long online and offline time
 * values.
 */
package com.calvizo.statistics.model.vo;

import lombok.Data;

import java.io.Serializable;

@Data
public class RobotHealthTimeChartVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String date;

    private Long onLineTime;

    private Long offLineTime;

}
