/*
 * Carries a license file upload together with a flag saying whether an existing license may be
 * overwritten.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModelProperty;

import org.springframework.web.multipart.MultipartFile;

public class OapiV1LicVO {
    /**
     * Boolean wrapper: an omitted flag is null, not false, so readers see three states.
     */
    @ApiModelProperty(name = "isOverwrite", value = "是否覆盖")
    private Boolean isOverwrite;
    @ApiModelProperty(name = "licFile", value = "许可文件", example = "许可文件", required = true)
    private MultipartFile licFile;

    public Boolean getIsOverwrite() {
        return isOverwrite;
    }

    /**
     * The parameter name differs from the field name, so the plain assignment needs no this
     * qualifier.
     */
    public void setIsOverwrite(Boolean overwrite) {
        isOverwrite = overwrite;
    }

    public MultipartFile getLicFile() {
        return licFile;
    }

    public void setLicFile(MultipartFile licFile) {
        this.licFile = licFile;
    }
}
