/*
 * Serializable record for one coded, named item under a tenant id: task and success counts, run
 * seconds and waiting figures, with accessors generated by Lombok's @Data.
 */
package com.calvizo.statistics.model.vo;

import lombok.Data;

import java.io.Serializable;

@Data
public class ProcessJobBasicDataVo implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private String tenantId;
    private String code;
    private String name;
    private Long taskCount;
    private Long execSuccess;
    private Long runTimeSec;
    //节点平均等待时间
    private Long pendingTime;
    //等待总次数
    private Long waitTimes;
    //等待超时数
    private Long waitTimeOutCount;

}
