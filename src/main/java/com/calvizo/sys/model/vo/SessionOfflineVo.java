/*
 * Search view of one recorded screen session: its number, file, status text and file size, held in
 * plain fields with hand-written accessors that do no checks.
 */
package com.calvizo.sys.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

public class SessionOfflineVo extends ISearchEntityVo {

    /**
     * 录屏编号
     */
    @ApiModelProperty("录屏编号")
    private String sessionNo;

    /**
     *录屏文件
     */
    @ApiModelProperty("录屏文件")
    private String sessionFile;

    /**
     * 状态
     */
    @ApiModelProperty("状态")
    private String status;

    /**
     * 录屏文件大小
     */
    @ApiModelProperty("录屏文件大小")
    private Long sessionFileSize;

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

    /**
     * Status is a free-form String here, so comparisons against expected values must use equals,
     * and null is possible.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns the boxed Long as stored; assigning it to a primitive long when it is null throws
     * NullPointerException.
     */
    public Long getSessionFileSize() {
        return sessionFileSize;
    }

    public void setSessionFileSize(Long sessionFileSize) {
        this.sessionFileSize = sessionFileSize;
    }
}
