package com.calvizo.statistics.model.vo;

import java.io.Serializable;
import java.util.Date;

import com.fasterxml.jackson.annotation.JsonFormat;

import lombok.Data;

/**
 * 异常任务列表的一行
 */
@Data
public class ErrorProcessJobListVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String procCode;

    private String procName;

    private String curOrgName;

    private String currRobotNo;

    private String developerUser;

    /**
     * Written as yyyy-MM-dd HH:mm:ss at UTC+8 whatever the server's zone, e.g. 00:00 UTC shows as
     * 08:00.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date startTime;

    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date endTime;

    private String exceptionName;
}
