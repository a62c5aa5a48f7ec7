/*
 * Persisted record of one offline screen-recording file, mapped to table t_cda_session_offline,
 * holding its session number, file, file size, client version and a free-text status. The
 * accessors only read and write fields and do no validation, so the status constants below are
 * just the documented spellings of each state.
 */
package com.calvizo.session.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;

/**
 * @Title: 录屏信息模型
 */
@ApiModel(value = "离线录屏文件信息")
@TableName("t_cda_session_offline")
public class CdaSessionOffLine extends ISearchEntity {
    private static final long serialVersionUID = 1L;
    /**
     * Status values documented for the status field. The setter accepts any string, and nothing in
     * this class checks that status holds one of them.
     */
    public static final String WAITUPLOAD = "waitupload";
    public static final String WAITCOMMIT = "waitcommit";
    public static final String UPOVER = "upover";
    public static final String UPFAILED = "upfailed";
    public static final String PARASEOK = "paraseok";
    public static final String PARASEFAILED = "parasefailed";
    /**
     * A plain string constant that is distinct from the status values above; nothing in this class
     * reads it.
     */
    public static final String STATUS = "STATUS";

    @ApiModelProperty(value = "录屏编号")
    private String sessionNo;

    @ApiModelProperty(value = "录屏文件")
    private String sessionFile;

    @ApiModelProperty(value = "录屏文件大小")
    private BigDecimal sessionFileSize;

    private String clientVersion;


    @ApiModelProperty(value = "状态  waitupload 待上传 waitcommit 待确认 upover 上传完成 upfailed 上传失败 paraseok 解析成功 parasefailed 解析失败")
    private String status;

    public String getSessionNo() {
        return sessionNo;
    }

    public void setSessionNo(String sessionNo) {
        this.sessionNo = sessionNo;
    }

    public String getSessionFile() {
        return sessionFile;
    }

    public void setSessionFile(String sessionFile) {
        this.sessionFile = sessionFile;
    }

    public BigDecimal getSessionFileSize() {
        return sessionFileSize;
    }

    public void setSessionFileSize(BigDecimal sessionFileSize) {
        this.sessionFileSize = sessionFileSize;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }
}
