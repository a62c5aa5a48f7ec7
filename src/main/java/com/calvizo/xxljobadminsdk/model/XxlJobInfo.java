package com.calvizo.xxljobadminsdk.model;

import lombok.Data;

/**
 * A job of the xxl-job admin (its xxl_job_info row), as the admin's /jobinfo endpoints take and return it.
 */
@Data
public class XxlJobInfo {

    private int id;
    /** executor group (xxl_job_group id) */
    private int jobGroup;
    private String jobDesc;
    private String author;
    private String alarmEmail;
    /** NONE, CRON, FIX_RATE */
    private String scheduleType = "CRON";
    private String scheduleConf;
    /**
     * These defaults are always sent, because add and update drop only null fields, so leaving one
     * unset still chooses a value.
     */
    private String misfireStrategy = "DO_NOTHING";
    private String executorRouteStrategy = "FIRST";
    private String executorHandler;
    private String executorParam;
    private String executorBlockStrategy = "SERIAL_EXECUTION";
    /**
     * Primitive ints are never null, so add and update always send them, as 0 when unset.
     */
    private int executorTimeout;
    private int executorFailRetryCount;
    private String glueType = "BEAN";
    private String glueRemark;
    private String childJobId;
    /** 0 stopped, 1 running; -1 in a page query: all */
    private int triggerStatus;
    private long triggerLastTime;
    private long triggerNextTime;
}
