/*
 * Carries a multipart upload request: the file itself plus an overwrite flag, a file tag and a
 * user id. Each value is stored as given, with no checks.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModelProperty;

import org.springframework.web.multipart.MultipartFile;

public class OapiV1FileUploadVO {
    /**
     * Only uploadFile is marked required, and the annotation only documents that in Swagger.
     * Nothing in this class rejects a null file.
     */
    @ApiModelProperty(name = "uploadFile", value = "待上传的文件", example = "待上传的文件", required = true)
    private MultipartFile uploadFile;
    /**
     * The overwrite flag is a String here, while OapiV1LicVO uses a Boolean, so its accepted text
     * values are set by whoever reads it.
     */
    @ApiModelProperty(name = "isOverwrite", value = "是否覆盖")
    private String isOverwrite;
    @ApiModelProperty(name = "fileTag", value = "文件标签")
    private String fileTag;
    @ApiModelProperty(name = "userId", value = "用户id")
    private Long userId;

    public MultipartFile getUploadFile() {
        return uploadFile;
    }

    public void setUploadFile(MultipartFile uploadFile) {
        this.uploadFile = uploadFile;
    }

    public String getIsOverwrite() {
        return isOverwrite;
    }

    public void setIsOverwrite(String isOverwrite) {
        this.isOverwrite = isOverwrite;
    }

    public String getFileTag() {
        return fileTag;
    }

    public void setFileTag(String fileTag) {
        this.fileTag = fileTag;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
