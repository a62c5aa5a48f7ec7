/*
 * Request body holding only a tenant id.
 */
package com.calvizo.sys.model.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class TenantInitVo {

    @ApiModelProperty("租户编号")
    private String tenantId;
}
