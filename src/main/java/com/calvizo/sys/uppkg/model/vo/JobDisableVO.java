/*
 * Request to switch an upgrade job on or off: status takes STATUS_ONE for enable or STATUS_ZERO
 * for stop, and ids holds one job id as a Long.
 */
package com.calvizo.sys.uppkg.model.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class JobDisableVO {

    public static final Integer STATUS_ZERO = 0;
    public static final Integer STATUS_ONE = 1;

    @ApiModelProperty("升级任务id")
    private Long ids;

    @ApiModelProperty("状态：1 启用，0 停用")
    private Integer status;
}
