/*
 * Carries several ids as one comma-separated string instead of a list.
 */
package com.calvizo.rpa.model.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 按 id 批量操作的参数
 */
@Data
public class QueryIdsVo {

    @ApiModelProperty(value = "id，逗号分隔多个")
    private String ids;
}
