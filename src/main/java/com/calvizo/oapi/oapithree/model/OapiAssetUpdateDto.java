/*
 * Request body that sets an asset's value, found by its name. Swagger marks both fields as
 * required. Under bean validation, @NotBlank rejects a null, empty or whitespace-only value or
 * name. Each violation message is just the field's name.
 */
package com.calvizo.oapi.oapithree.model;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;

public class OapiAssetUpdateDto {
    /**
     * 变量值
     */

    @ApiModelProperty(value = "变量值", required = true)
    @NotBlank(message = "assetValue")
    private String  assetValue;

    /**
     * 变量名
     */
    @ApiModelProperty(value = "变量名", required = true)
    @NotBlank(message = "assetName")
    private String  assetName;

    public String getAssetValue() {
        return assetValue;
    }

    public void setAssetValue(String assetValue) {
        this.assetValue = assetValue;
    }

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }
}
