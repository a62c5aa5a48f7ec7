/*
 * Pairs a tenant identifier with that tenant's count of online robots, and Lombok @Data supplies
 * the accessors.
 */
package com.calvizo.statistics.model.vo;

import lombok.Data;

import java.io.Serializable;

/**
 * @description:机器人上线
 */
@Data
public class RobotOnLineCountVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 租户编号
     */
    private String tenantId;

    /**
     * 上线机器人数
     */
    private Long onLineRobotCount;

}
