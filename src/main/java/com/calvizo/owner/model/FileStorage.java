/*
 * Serializable work item for forwarding one file to its current receiver.
 */
package com.calvizo.owner.model;

import lombok.Data;

import java.io.File;
import java.io.Serializable;
import java.sql.Timestamp;

/**
 * 待流转文件：源文件及当前接收方（人员ID或流程编码）
 */
@Data
public class FileStorage implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long fileId;

    private File file;

    /** 是否第三方上传 */
    private boolean third;

    private String jobNo;

    private String fileType;

    private String procCode;

    private Timestamp receiveTime;

    private Long ruleId;

    /** 接收人员ID，或接收流程编码 */
    private String userId;

    private String userName;

    /** 源文件未标记时按非第三方处理 */
    public void setThird(Boolean third) {
        // Null and false both give false, e.g. setThird(null) stores false; since a setThird
        // method exists, Lombok generates no other.
        this.third = Boolean.TRUE.equals(third);
    }
}
