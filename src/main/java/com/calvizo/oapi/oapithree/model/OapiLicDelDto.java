/*
 * Request body naming a license to delete by its serial number. @NotBlank rejects null, empty or
 * whitespace-only serials when the body is validated.
 */
package com.calvizo.oapi.oapithree.model;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;

public class OapiLicDelDto {

    @ApiModelProperty(value = "许可编号", required = true)
    @NotBlank(message = "许可编号不可为空")
    private String licSn;

    public String getLicSn() {
        return licSn;
    }

    public void setLicSn(String licSn) {
        this.licSn = licSn;
    }
}
