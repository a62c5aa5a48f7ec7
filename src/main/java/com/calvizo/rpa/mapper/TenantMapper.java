/*
 * Repository reading TenantInfo records by id.
 */
package com.calvizo.rpa.mapper;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;
import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.tenant.model.TenantInfo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface TenantMapper extends ISearchMapper<TenantInfo> {
    /**
     * Tells the MyBatis-Plus tenant-line interceptor to skip this statement, so no current-tenant
     * condition is added to it.
     */
    @InterceptorIgnore(tenantLine = "true")
    List<TenantInfo> getList(@Param("id") Long id);
}
