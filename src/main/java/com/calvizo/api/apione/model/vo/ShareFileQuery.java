/*
 * Paged query for shared files, adding a file name and a raw comma-separated tag string to what
 * ApiPage carries; the tags are not split here.
 */
package com.calvizo.api.apione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description="文件查询条件")
public class ShareFileQuery extends ApiPage {
    /**
     * A fixed serialVersionUID keeps serialized forms compatible when fields are added.
     */
    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value="文件名")
    private String fileName;
    @ApiModelProperty(value="文件标签，逗号分隔，最多5个")
    private String fileTag;

    public String getFileName() {
        return fileName;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    public String getFileTag() {
        return fileTag;
    }
    public void setFileTag(String fileTag) {
        this.fileTag = fileTag;
    }
}
