/*
 * Request model holding just one upgrade job id.
 */
package com.calvizo.sys.uppkg.model.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class UpJobInfoReqVO {

    @ApiModelProperty("升级任务id")
    private Long id;
}
