/*
 * Request body of an OCR call, carrying one image as a Base64 string that is kept exactly as
 * received.
 */
package com.calvizo.api.apione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

@ApiModel(description = "OCR识别请求")
public class OcrApiVo implements Serializable {

    @ApiModelProperty(value = "图片（Base64）")
    private String image;

    public String getImage() {
        return image;
    }
    public void setImage(String image) {
        this.image = image;
    }
}
