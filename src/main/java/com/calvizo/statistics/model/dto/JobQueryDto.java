package com.calvizo.statistics.model.dto;

import lombok.Data;

/**
 * 作业、机器人统计的查询条件
 */
@Data
public class JobQueryDto {
    /**
     * 部门编号（含下级部门）
     */
    private String orgCode;
}
