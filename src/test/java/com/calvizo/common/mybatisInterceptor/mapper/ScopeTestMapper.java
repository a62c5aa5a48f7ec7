package com.calvizo.common.mybatisInterceptor.mapper;

import com.calvizo.common.mybatisInterceptor.Permissions;
import lombok.AllArgsConstructor;
import lombok.Data;
import org.apache.ibatis.annotations.Select;

import java.util.List;

/**
 * A mapper method with the org scope, over the audit log's ORG_CODE.
 */
public interface ScopeTestMapper {

    /**
     * Permissions narrows these rows by the Scope's orgCode against ORG_CODE. A null orgCode
     * leaves every row.
     */
    @Permissions
    @Select("SELECT l.ORG_CODE FROM t_operate_log l WHERE l.OPERATE_NAME = 'scope-test' ORDER BY l.ORG_CODE")
    List<String> orgCodes(Scope scope);

    @Data
    @AllArgsConstructor
    class Scope {
        private String orgCode;
    }
}
