/*
 * Groups the data for a robot health line chart: an online series and an offline series of
 * RobotHealthTimeLineVo points, plus the x-axis labels. Each list starts empty rather than null,
 * so callers can add to it directly.
 */
package com.calvizo.statistics.model.vo;

import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @description: 机器人健康度折线图对象
 */
@Data
public class RobotHealthTimeVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /*----------------------------------折线对象---------------------------------*/
    /**
     * 机器人上线
     */
    private List<RobotHealthTimeLineVo> onLineData = new ArrayList<>();
    /**
     * 机器人下线
     */
    private List<RobotHealthTimeLineVo> offLineData = new ArrayList<>();
    /**
     * 横坐标值
     */
    private List<String> xAxisArray = new ArrayList<>();

}
