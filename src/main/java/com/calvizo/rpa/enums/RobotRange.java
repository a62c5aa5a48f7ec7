/*
 * Codes for the range of robots a job may run on. JobQueueProducer.canRun compares a job's
 * execRobotsNo against these codes.
 */
package com.calvizo.rpa.enums;

/**
 * @description: 机器人范围枚举类（全部机器人、本部门机器人）
 */
public enum RobotRange {
    ALL("-all-"),
    DEPTALL("-deptall-");

    private String code;

    RobotRange(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
