/*
 * Marks methods whose calls go into the operation log, naming each call with a module and an
 * operation type that are read at runtime. Each nested enum maps a constant to a camel-case string
 * used as the suffix of a message key. Desc follows the same pattern, but the annotation has no
 * element of that type, so a Desc value is not given through this annotation.
 */
package com.calvizo.common.operationLog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 操作日志注解：LogAspect 记录带此注解的方法；枚举值是国际化key的后缀
 * （log.module. / log.type. / log.desc.，见 I18nKeyEnums.HEAD_LOG_*）
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OperateLog {

    /**
     * 业务模块
     */
    enum Module {
        /**
         * The string, not the constant name, is the key suffix: with the log.module. prefix,
         * APPLY_HELPER gives log.module.applyHelper.
         */
        APPLY_HELPER("applyHelper"),
        ASSET("asset"),
        CLIENT_LIC("clientLic"),
        DEVELOPER_COMPONENT("developerComponent"),
        DEVELOPER_PROC_VER("developerProcVer"),
        DEV_PROC("devProc"),
        FILE("file"),
        JOB("job"),
        LIBRARY("library"),
        /**
         * Type also has LOGIN with the same string "login". The two do not clash because they sit
         * under different prefixes, log.module.login and log.type.login.
         */
        LOGIN("login"),
        NOTICE_MANAGE("noticeManage"),
        OPERATION("operation"),
        ORG_DEF("orgDef"),
        OWNER_RULE("ownerRule"),
        PROC("proc"),
        QUEUE("queue"),
        ROLE("role"),
        RUN("run"),
        SCHEDULE("schedule"),
        SHARE("share"),
        UPGRADE_MANAGEMENT("upgradeManagement"),
        USER("user"),
        VER("ver");

        /**
         * Enum constructors are implicitly private, so every suffix is fixed by the constant list
         * above.
         */
        Module(String module) {
            this.module = module;
        }

        /**
         * Package-private and not final; outside this package the value is reached only through
         * getModule.
         */
        String module;

        /**
         * Returns the bare suffix; the prefix is added by whoever builds the message key.
         */
        public String getModule() {
            return module;
        }
    }

    /**
     * 操作类型
     */
    enum Type {
        /**
         * Type strings follow log.type.; MODIFY, for example, gives log.type.modify.
         */
        BIND("bind"),
        CREATE("create"),
        DELETE("delete"),
        DOWNLOAD("download"),
        EXPORT("export"),
        IMPORT("import"),
        LOGIN("login"),
        MODIFY("modify"),
        UNBIND("unbind"),
        UPLOAD("upload");

        /**
         * Sets the only copy of the suffix for each constant when the enum is loaded.
         */
        Type(String type) {
            this.type = type;
        }

        /**
         * Package-private and not final, read from outside through getType.
         */
        String type;

        /**
         * Returns the suffix without its prefix.
         */
        public String getType() {
            return type;
        }
    }

    /**
     * 操作描述
     */
    enum Desc {
        /**
         * Desc strings follow log.desc.; ADD_UPPKG_JOB, for example, gives log.desc.addUppkgJob.
         */
        ADD_PROC("addProc"),
        ADD_QUEUE("addQueue"),
        ADD_RULE("addRule"),
        ADD_UPPKG("addUppkg"),
        ADD_UPPKG_JOB("addUppkgJob"),
        BATCH_DELETE_ASSET("batchDeleteAsset"),
        BATCH_DELETE_FILE("batchDeleteFile"),
        BATCH_DELETE_JOB("batchDeleteJob"),
        BATCH_DELETE_LIB("batchDeleteLib"),
        BATCH_DELETE_NOTICE("batchDeleteNotice"),
        BATCH_DELETE_ORG("batchDeleteOrg"),
        BATCH_DELETE_PROCESS("batchDeleteProcess"),
        BATCH_DELETE_QUEUE("batchDeleteQueue"),
        BATCH_DELETE_ROBOTS("batchDeleteRobots"),
        BATCH_DELETE_RULE("batchDeleteRule"),
        BATCH_DELETE_SCHEDULE("batchDeleteSchedule"),
        BATCH_DELETE_USERS("batchDeleteUsers"),
        BATCH_DELETE_VER("batchDeleteVer"),
        BATCH_MODIFY_DEF("batchModifyDef"),
        BATCH_MODIFY_LICENSE("batchModifyLicense"),
        BATCH_STOP_JOB("batchStopJob"),
        CHANGE_PROC_VER_EXPLAIN("changeProcVerExplain"),
        CLEAR_ALL_NOTICE("clearAllNotice"),
        CLEAR_ASSET_RECORDS("clearAssetRecords"),
        CLEAR_NOTICE("clearNotice"),
        CLEAR_QUEUE_RECORDS("clearQueueRecords"),
        CLOSE_SHARE("closeShare"),
        COPY_FILES("copyFiles"),
        DEF_MODIFY("defModify"),
        DELETE_ASSET("deleteAsset"),
        DELETE_FILE("deleteFile"),
        DELETE_JOB("deleteJob"),
        DELETE_LIB("deleteLib"),
        DELETE_NOTICE("deleteNotice"),
        DELETE_ORG("deleteOrg"),
        DELETE_PROCESS("deleteProcess"),
        DELETE_PROCESS_VERSION("deleteProcessVersion"),
        DELETE_QUEUE("deleteQueue"),
        DELETE_QUEUE_RECORDS("deleteQueueRecords"),
        DELETE_ROBOT("deleteRobot"),
        DELETE_ROLES("deleteRoles"),
        DELETE_RULE("deleteRule"),
        DELETE_SCHEDULE("deleteSchedule"),
        DELETE_SHARE("deleteShare"),
        DELETE_STUDIO("deleteStudio"),
        DELETE_UPPKG("deleteUppkg"),
        DELETE_UPPKG_JOB("deleteUppkgJob"),
        DELETE_USERS("deleteUsers"),
        DELETE_VER("deleteVer"),
        DOWNLOAD_LOG("downloadLog"),
        EMPTY_PASSWORD_SHARE("emptyPasswordShare"),
        EMPTY_VALID_SHARE("emptyValidShare"),
        EXECUTE_IMMEDIATELY("executeImmediately"),
        EXPORT_ASSISTANT("exportAssistant"),
        EXPORT_EXCE("exportExce"),
        EXPORT_FILE("exportFile"),
        EXPORT_JOB("exportJob"),
        EXPORT_LIB("exportLib"),
        EXPORT_LICENSE("exportLicense"),
        EXPORT_LOG("exportLog"),
        EXPORT_OPERATION("exportOperation"),
        EXPORT_ORG("exportOrg"),
        EXPORT_PROCESS("exportProcess"),
        EXPORT_RUN("exportRun"),
        EXPORT_SCHEDULE("exportSchedule"),
        EXPORT_SHARE("exportShare"),
        EXPORT_VERSION("exportVersion"),
        IMPORT_ORG("importOrg"),
        JOB_ENABLED("jobEnabled"),
        JOB_STOPPED("jobStopped"),
        MODIFIED_VERSION_STATUS("modifiedVersionStatus"),
        MODIFY_ASSET("modifyAsset"),
        MODIFY_ASSET_ONE("modifyAssetOne"),
        MODIFY_DEF("modifyDef"),
        MODIFY_FILE_DESC("modifyFileDesc"),
        MODIFY_LICENSE("modifyLicense"),
        MODIFY_ORG("modifyOrg"),
        MODIFY_PROCESS("modifyProcess"),
        MODIFY_QUEUE("modifyQueue"),
        MODIFY_QUEUE_ONE("modifyQueueOne"),
        MODIFY_ROBOT("modifyRobot"),
        MODIFY_ROLES("modifyRoles"),
        MODIFY_ROLES_ONE("modifyRolesOne"),
        MODIFY_RULE("modifyRule"),
        MODIFY_RULES_START_STOP("modifyRulesStartStop"),
        MODIFY_RULE_ONE("modifyRuleOne"),
        MODIFY_SCHEDULE("modifySchedule"),
        MODIFY_SCHEDULE_ONE("modifyScheduleOne"),
        MODIFY_SCHEDULE_STATUS("modifyScheduleStatus"),
        MODIFY_STUDIO("modifyStudio"),
        MODIFY_TASK_STATUS("modifyTaskStatus"),
        MODIFY_UPPKG("modifyUppkg"),
        MODIFY_UPPKG_JOB("modifyUppkgJob"),
        MODIFY_USERS("modifyUsers"),
        MODIFY_USERS_ONE("modifyUsersOne"),
        MODIFY_VER_STATUS("modifyVerStatus"),
        MODIFY_VER_STATUS_ONE("modifyVerStatusOne"),
        NEW_ASSET("newAsset"),
        NEW_ORG("newOrg"),
        NEW_ROLE("newRole"),
        NEW_SCHEDULE("newSchedule"),
        NEW_USERS("newUsers"),
        ONE_CLICK_PUBLISHING("oneClickPublishing"),
        OPEN_SHARE("openShare"),
        PASSWORD_SHARE("passwordShare"),
        PROCESS_COLLECTION("processCollection"),
        PROCESS_MODIFY("processModify"),
        PROCESS_UN_FAVORITE("processUnFavorite"),
        PROC_WORKSTATUS_CHANGE("procWorkstatusChange"),
        REDO_JOB("redoJob"),
        REJECTION_OR_ACCEPTANCE_RULES("rejectionOrAcceptanceRules"),
        RELEASE_NEW_VERSION("releaseNewVersion"),
        RETURN_PROCESS("returnProcess"),
        RETURN_PROCESS_VERSION("returnProcessVersion"),
        REVIEW_PROCESS("reviewProcess"),
        REVIEW_PROCESS_VERSION("reviewProcessVersion"),
        ROBOT_MODIFY("robotModify"),
        ROBOT_WORKER_ROBOTS_AVAILABLE("robotWorkerRobotsAvailable"),
        SAVE_AUTHORIZATION("saveAuthorization"),
        SAVE_DESKTOP_CONFIGURATION("saveDesktopConfiguration"),
        SAVE_PROCESS_APPLY("saveProcessApply"),
        SAVE_SCHEDULE_APPLY("saveScheduleApply"),
        SAVE_SHARE("saveShare"),
        SAVE_SHARE_USER("saveShareUser"),
        SCENE_BIND_PROC("sceneBindProc"),
        SCENE_UNBIND_PROC("sceneUnbindProc"),
        SCHEDULE_ONCE("scheduleOnce"),
        STOP_JOB("stopJob"),
        STUDIO_MODIFY("studioModify"),
        UN_SHARE("unShare"),
        UPLOAD_FILES("uploadFiles"),
        UPLOAD_IPKG("uploadIpkg"),
        UPLOAD_LIB("uploadLib"),
        UPLOAD_PROC_ICN("uploadProcIcn"),
        USER_DEP_AUTHORIZE("userDepAuthorize"),
        USER_LOCK("userLock"),
        USER_PASSWORD_MODIFY("userPasswordModify"),
        USER_PASSWORD_RESET("userPasswordReset"),
        USER_UNLOCK("userUnlock"),
        VALID_SHARE("validShare"),
        /**
         * These two constants break the upper-case naming. name() returns "dev_New_Ver_Rel" while
         * getDesc returns "devNewVerRel", so a lookup through valueOf must use the constant name,
         * not the key suffix.
         */
        dev_New_Ver_Rel("devNewVerRel"),
        dev_add_rel("devAddRel");

        /**
         * Sets each description suffix once, when the enum is loaded.
         */
        Desc(String desc) {
            this.desc = desc;
        }

        /**
         * Package-private and not final, read from outside through getDesc.
         */
        String desc;

        /**
         * Returns the suffix without the log.desc. prefix.
         */
        public String getDesc() {
            return desc;
        }
    }

    /**
     * 业务模块
     */
    Module module();

    /**
     * 操作类型
     */
    Type type();
}
