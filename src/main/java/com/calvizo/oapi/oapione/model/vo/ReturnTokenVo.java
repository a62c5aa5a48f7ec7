/*
 * Token pair issued to a third-party app; the access token goes in the accesstoken request header.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@ApiModel(description = "第三方应用获取的token")
public class ReturnTokenVo {

    @ApiModelProperty("访问token，请求头 accesstoken")
    private String accessToken;

    @ApiModelProperty("刷新token")
    private String refreshToken;

    /**
     * Seconds, e.g. 7200 means two hours.
     */
    @ApiModelProperty("accessToken有效期（秒）")
    private Long expiresIn;
}
