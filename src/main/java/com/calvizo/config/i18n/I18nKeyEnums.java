/*
 * Holds message-key fragments for the i18n resource bundles; a full key is a prefix constant's key
 * followed by a suffix constant's key, so HEAD_VO_STATUS plus ALERT_RUN_FAILED gives
 * "vo.status.alertRunFailed". Constants carry no link to their prefix, so the caller picks the
 * pair, and lookups must use getKey() because name() differs from the stored text.
 */
package com.calvizo.config.i18n;

/**
 * 国际化key：HEAD_开头的是前缀，其余是拼在前缀后面的后缀（资源文件 i18n/messages*.properties）
 */
public enum I18nKeyEnums {

    /** 前缀 */
    HEAD_VO_STATUS("vo.status."),
    HEAD_VO_WELCOME_ROBOT("vo.welcome.robot."),
    HEAD_LOG_MODULE("log.module."),
    HEAD_LOG_TYPE("log.type."),
    HEAD_LOG_DESC("log.desc."),
    HEAD_LIC_LOG_TYPE("lic.log.type."),
    HEAD_LIC_LOG_REASON("lic.log.reason."),
    HEAD_BUTTON_ONE("msg.button.one."),
    HEAD_BUTTON_TWO("msg.button.two."),
    HEAD_MENU_BUTTON("msg.menu.button."),
    /**
     * Used with a COMMON_ suffix, e.g. HEAD_COMMON plus COMMON_TOTAL gives "common.total".
     */
    HEAD_COMMON("common."),
    HEAD_EXPORT("export."),
    /**
     * Ends with a dot like the HEAD_ constants and is used as a prefix, even though its name lacks
     * HEAD_.
     */
    FILE_OPERATION_LOG_DESC("file.operation.log.desc."),

    /** 通知（HEAD_VO_STATUS），t_alert_type.alert_name 与告警 alertModuleKey 存的就是这些值 */
    ALERT_PROCESS_STATUS_UPDATE("alertProcessStatusUpdate"),
    ALERT_VERSION_STATUS_UPDATE("alertVersionStatusUpdate"),
    ALERT_RUN_FAILED("alertRunFailed"),
    ALERT_RUN_SUCCESS("alertRunSuccess"),
    ALERT_SCHEDULING_FAILED("alertSchedulingFailed"),
    ALERT_MANUAL_OPERATION_FAILED("alertManualOperationFailed"),
    ALERT_MANUAL_RUN_SUCCESS("alertManualRunSuccess"),
    ALERT_LICENSE_EXCEPTION_NOTIFICATION("licenseExceptionNotification"),
    ALERT_AD_SYNC_SUCCESS("alertAdSyncSuccess"),
    ALERT_AD_SYNC_FAILED("alertAdSyncFailed"),
    ALERT_DATA_CLEAR_SUCCESS("alertDataClearSuccess"),
    ALERT_DATA_CLEAR_FAILED("alertDataClearFailed"),
    ALERT_AGENT_OFF_LINE("alertAgentOffLine"),
    ALERT_AGENT_OFF_LINE_CONTENT("alertAgentOffLineContent"),
    ALERT_AGENT_OFF_LINE_CONTENT_NULL("alertAgentOffLineContentNull"),
    ALERT_AUTO_DATA_CLEAR_SUCCESS_INFO("alertAutoDataClearSuccessInfo"),
    ALERT_AUTO_DATA_CLEAR_FAILED_INFO("alertAutoDataClearFailedInfo"),
    ALERT_IMMEDIATELY_DATA_CLEAR_SUCCESS_INFO("alertImmediatelyDataClearSuccessInfo"),
    ALERT_IMMEDIATELY_DATA_CLEAR_FAILED_INFO("alertImmediatelyDataClearFailedInfo"),
    /**
     * Unlike its neighbours this key is snake_case, and the underscores carry through to the full
     * key text.
     */
    TRIGGER_CUSTOM_EXPRESSION("trigger_custom_expression"),
    /**
     * Also snake_case; the menu_ in its text is part of the suffix, not a prefix constant.
     */
    LICENSE("menu_license"),

    /** 首页等待原因（HEAD_VO_WELCOME_ROBOT） */
    WELCOME_NOT_IN_STALLED("notInstalled"),
    /**
     * Several names in this group do not spell their key: WELCOME_NOT_IN_STALLED is
     * "notInstalled", WELCOME_UNBOUNDED is "unbound" and WELCOME_NO is "noFreeRobot".
     */
    WELCOME_RUNNING("running"),
    WELCOME_OFFLINE("offline"),
    WELCOME_UNBOUNDED("unbound"),
    WELCOME_NO("noFreeRobot"),

    /** 公共（HEAD_COMMON） */
    COMMON_APPROVED("approved"),
    COMMON_CTIME("ctime"),
    COMMON_FAILED("failed"),
    COMMON_KEYWORD("keyword"),
    COMMON_LATEST_VER("latestVer"),
    COMMON_NOT_REL_VER_NUMS("notRelVerNums"),
    COMMON_OWNER("owner"),
    COMMON_PROC_INFO("procInfo"),
    COMMON_PROC_NAME("procName"),
    COMMON_PROC_RETURN("procReturn"),
    COMMON_PROC_VER_INFO("procVerInfo"),
    COMMON_PROC_VER_RETURN("procVerReturn"),
    COMMON_RELEASE_TIME("releaseTime"),
    COMMON_REL_VER_NUMS("relVerNums"),
    COMMON_STATUS("status"),
    COMMON_SUCCESS("success"),
    COMMON_TOTAL("total"),
    COMMON_VER_NUMS("verNums"),
    COMMON_WAIT_REV("waitRev"),

    /** 导出（HEAD_EXPORT） */
    EXP_PROC_LIST_DEV("procListDev"),
    EXP_PROC_MANAGER_DEV("procManagerDev"),

    /** 文件操作日志（FILE_OPERATION_LOG_DESC） */
    USER_DOWNLOAD("userDownload"),
    USER_UPLOAD("userUpload"),
    USER_UPLOAD_BELONGS_TO("userUploadBelongsTo"),
    USER_COVER_UPLOAD("userCoverUpload"),
    /**
     * This name and UPLOAD_APPLICATION_COVERAGE_BELONGSTO are spelled differently from their keys,
     * userCoverUploadBelongsTo and applicationCoverUploadBelongsTo.
     */
    UPLOAD_USER_COVERAGE_BELONGSTO("userCoverUploadBelongsTo"),
    APPLICATION_DOWNLOAD("applicationDownload"),
    APPLICATION_UPLOAD("applicationUpload"),
    APPLICATION_UPLOAD_BELONGS_TO("applicationUploadBelongsTo"),
    APPLICATIONS_COVER_UPLOAD("applicationCoverUpload"),
    UPLOAD_APPLICATION_COVERAGE_BELONGSTO("applicationCoverUploadBelongsTo"),
    PROCESS("process"),
    PROCESS_PRODUCE("processProduce"),
    ROBOT_RUN("robotRun"),
    SCENES_ROBOT_RUN("scenesRobotRun"),
    STUDIO_RUN("studioRun"),
    /**
     * The name is abbreviated but the key is the full "assistantRun".
     */
    ASS_RUN("assistantRun"),
    MODIFY_DESCRIPTION("modifyDescription"),
    USERS_COPYTO("userCopyTo"),
    DEVELOPERS("developers"),
    FROM("from"),
    USERREPLICATION("userReplication"),
    SOURCEPROCESS("sourceProcess"),
    FORWARDTOPRODUCE("forwardToProduce");

    /**
     * Final and set once by the constructor, so each constant's text is fixed for the life of the
     * program.
     */
    private final String key;

    I18nKeyEnums(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
