/*
 * MyBatis-Plus entity for t_file_forward_history, recording one forward of a file under a rule:
 * source file, rule, receiver, and the received file's name and path.
 */
package com.calvizo.owner.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.sql.Timestamp;

/**
 * 文件流转历史
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("文件流转历史表")
@TableName("t_file_forward_history")
public class FileForwardHistory extends ISearchEntity {

    private static final long serialVersionUID = 1L;

    /** 源文件ID */
    private Long fileId;
    /** 规则ID */
    private Long ruleId;
    /** 文件类型 */
    private String fileType;
    /** 文件名 */
    private String fileName;
    /** 接收时间 */
    private Timestamp receiveTime;
    /** 流转结果（国际化键，查询时翻译） */
    private String status;
    /** 作业编号 */
    private String jobNo;
    /** 是否第三方上传 */
    private Boolean isThird;
    /** 接收人员 */
    private Long userId;
    /**
     * The receiver is either a user, by id and name, or a process, by code and name; FileStorage
     * keeps both kinds in one String userId.
     */
    private String userName;
    /** 接收流程 */
    private String procCode;
    private String procName;
    /** 接收后的文件名与相对路径 */
    private String receiveFileName;
    private String receiveFileAllPath;
}
