/*
 * Query object that adds no fields of its own; equality also compares the inherited fields.
 */
package com.calvizo.sys.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 集群服务器查询条件（t_server_info 分页）
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SystemServerVo extends ISearchEntityVo {

    private static final long serialVersionUID = 1L;
}
