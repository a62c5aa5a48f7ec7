/*
 * Carries a license request: how many servers, the machine code, and whether the deployment is a
 * cluster, all through hand-written accessors.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("许可申请")
public class LicenseApplyVo {
    @ApiModelProperty("服务器数量")
    private Integer codeCount;

    @ApiModelProperty("机器码")
    private String serverDcode;

    @ApiModelProperty("是否是集群")
    private Boolean isCluster;

    public Integer getCodeCount() {
        return codeCount;
    }

    public void setCodeCount(Integer codeCount) {
        this.codeCount = codeCount;
    }

    public String getServerDcode() {
        return serverDcode;
    }

    public void setServerDcode(String serverDcode) {
        this.serverDcode = serverDcode;
    }

    /**
     * The accessors are named getCluster and setCluster, so bean-based tools such as Jackson
     * expose the property as cluster rather than isCluster; null means the value was not set.
     */
    public Boolean getCluster() {
        return isCluster;
    }

    public void setCluster(Boolean cluster) {
        isCluster = cluster;
    }
}
