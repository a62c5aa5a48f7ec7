/*
 * Maps one uploaded upgrade package to table t_cda_agent_uppkg through MyBatis-Plus, recording its
 * name, stored file name and path, size, version and explanatory text. Five of the constants name
 * columns and are shared with the @TableField annotations; URPK holds a suffix, and CREATE_TIME
 * names a column that no field in this class maps.
 */
package com.calvizo.sys.uppkg.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModelProperty;

@TableName("t_cda_agent_uppkg")
public class CdaAgentUppkg extends ISearchEntity {

    public static final String UPPKG_NAME = "UPPKG_NAME";
    public static final String UPPKG_VERSION = "UPPKG_VERSION";
    public static final String UP_EXPLAIN = "UP_EXPLAIN";
    public static final String UPPKG_DESC = "UPPKG_DESC";
    public static final String ID = "ID";
    /**
     * Not a column name, unlike the constants above it; its value has the form of a file
     * extension.
     */
    public static final String URPK = ".urpk";

    public static final String CREATE_TIME = "CREATE_TIME";

    @ApiModelProperty(notes = "升级包名称")
    @TableField(UPPKG_NAME)
    private String uppkgName;

    /**
     * Name of the package file, separate from the package name in uppkgName and from the storage
     * location in uppkgFilePath.
     */
    @ApiModelProperty(notes = "升级包文件名称")
    @TableField("UPPKG_FILE_NAME")
    private  String uppkgFileName;

    @ApiModelProperty(notes = "升级包路径")
    @TableField("UPPKG_FILE_PATH")
    private String uppkgFilePath;

    /**
     * Stored as a number; the readable form goes in fileSizeM below.
     */
    @ApiModelProperty(notes = "文件大小")
    @TableField("FILE_SIZE")
    private Long fileSize;

    @ApiModelProperty(notes = "升级包版本")
    @TableField(UPPKG_VERSION)
    private String uppkgVersion;

    /**
     * Per its note, holds the explanation text carried inside the package itself.
     */
    @ApiModelProperty(notes = "升级说明，升级包中的说明信息")
    @TableField(UP_EXPLAIN)
    private String upExplain;

    @ApiModelProperty(notes = "备注")
    @TableField(UPPKG_DESC)
    private String uppkgDesc;

    /**
     * exist = false keeps this out of every insert, update and select, so it stays null on loaded
     * rows until other code sets it.
     */
    @ApiModelProperty(notes = "文件大小")
    @TableField(exist = false)
    private String fileSizeM;

    public String getUppkgFileName() {
        return uppkgFileName;
    }

    public void setUppkgFileName(String uppkgFileName) {
        this.uppkgFileName = uppkgFileName;
    }

    public String getFileSizeM() {
        return fileSizeM;
    }

    public void setFileSizeM(String fileSizeM) {
        this.fileSizeM = fileSizeM;
    }

    public String getUppkgName() {
        return uppkgName;
    }

    public void setUppkgName(String uppkgName) {
        this.uppkgName = uppkgName;
    }

    public String getUppkgFilePath() {
        return uppkgFilePath;
    }

    public void setUppkgFilePath(String uppkgFilePath) {
        this.uppkgFilePath = uppkgFilePath;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getUppkgVersion() {
        return uppkgVersion;
    }

    public void setUppkgVersion(String uppkgVersion) {
        this.uppkgVersion = uppkgVersion;
    }

    public String getUpExplain() {
        return upExplain;
    }

    public void setUpExplain(String upExplain) {
        this.upExplain = upExplain;
    }

    public String getUppkgDesc() {
        return uppkgDesc;
    }

    public void setUppkgDesc(String uppkgDesc) {
        this.uppkgDesc = uppkgDesc;
    }
}
