/*
 * Request body for changing a tenant's job status, with both fields required once bean validation
 * runs, for example through @Valid.
 */
package com.calvizo.sys.model.vo;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class UpdateJobStatusVo {

    @NotBlank(message = "param [tenantId] is blank")
    @ApiModelProperty("租户编号")
    private String tenantId;

    @NotNull(message = "param [jobStatus] is null")
    @ApiModelProperty("任务状态")
    private Integer jobStatus;

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setJobStatus(Integer jobStatus) {
        this.jobStatus = jobStatus;
    }
}
