/*
 * Lists the parameter keys of the robot API, each constant holding the exact key string used in
 * request maps. The spelling is not uniform: most keys are snake_case, some are camelCase
 * (sessionNo, jobId) and some are hyphenated (framebuffer-width). JOB_ID and JOBID are two
 * different keys.
 */
package com.calvizo.rapi.utils;

public enum ApiParamsConstant {

    ROBOT_NO("robot_no"),
    INFO("info"),
    AGENT_USER("agent_user"),
    AGENT_DOMAIN("agent_domain"),
    AGENT_CODE("agent_dcode"),
    AGENT_IP("agent_ip"),
    AGENT_NAME("agent_name"),
    AGENT_OS("agent_os"),
    AGNET_VERSION("agent_version"),
    DESKTOP_TYPE("desktop_type"),
    LIC_SN("lic_sn"),
    DATA_STATUS("data_status"),
    JOB_NO("job_no"),
    RESULT("result"),
    RESULT_DESC("result_desc"),
    PROC_END_TIME("proc_end_time"),
    PROC_START_TIME("proc_start_time"),
    ALLOWED("allowed"),
    SESSION("session"),
    LOG("log"),
    SESSION_NO("sessionNo"),
    FILE_SIZE("fileSize"),
    SESSION_PATH("sessionPath"),
    USER_NAME("user_name"),
    USER_DOMAIN("user_domain"),
    AGENT_NO("agent_no"),
    AGENT_PORT("agent_port"),
    CLIENT_TIME_START("client_time_start"),
    CLIENT_TIME_END("client_time_end"),
    FRAMEBUFFER_WIDTH("framebuffer-width"),
    FRAMEBUFFER_HEIGHT("framebuffer-height"),
    BITS_PER_PIXEL("bits-per-pixel"),
    PROC_RUN_MODE("proc_run_mode"),
    IS_START_UP("is_start_up"),
    JOB_ID("job_id"),
    JOBID("jobId"),
    LOG_PATH("logPath"),
    STU_NO("stuNo"),
    USERNAME("userName"),
    USERDOMAIN("userDomain"),
    CLIENTIP("clientIp"),
    CLIENTOS("clientOs"),
    LASTLOGINTIME("lastLoginTime"),
    DEVICECODE("deviceCode"),
    EXCE_NAME("exce_name"),
    EXCE_DESC("exce_desc"),

    ;


    /**
     * Exact wire key; map lookups on it are case-sensitive.
     */
    private final String paramKey;

    ApiParamsConstant(String paramKey) {
        this.paramKey = paramKey;
    }

    /**
     * Returns the wire key, not the constant name; for example, AGENT_CODE gives "agent_dcode".
     */
    public String getParamKey() {
        return paramKey;
    }
}
