/*
 * Reports the server's version string and platform type to API callers; both are plain strings
 * with no check, so a platformType outside the two documented values is returned unchanged.
 */
package com.calvizo.rapi.model.vo;

import io.swagger.annotations.ApiModelProperty;

public class PlatFormVo {
    @ApiModelProperty("服务器版本")
    private String severVersion;
    @ApiModelProperty("平台类型:factory(旗舰)、common（专业）")
    private String platformType;

    public String getSeverVersion() {
        return severVersion;
    }

    public void setSeverVersion(String severVersion) {
        this.severVersion = severVersion;
    }

    public String getPlatformType() {
        return platformType;
    }

    public void setPlatformType(String platformType) {
        this.platformType = platformType;
    }
}
