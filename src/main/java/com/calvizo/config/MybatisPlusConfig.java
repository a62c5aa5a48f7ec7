/*
 * Builds the MyBatis-Plus interceptor chain that adapts SQL to the current tenant, then adds MySQL
 * pagination. The tenant id comes from TenantContextHolder. For tables listed as dynamic, the id
 * selects a suffixed table name. For tables not listed as ignored, the id is added as a condition
 * on the configured tenant column. Both handlers read the holder on every statement, so the id
 * must be set in the current context before a query runs. A separate MybatisInterceptor bean is
 * registered next to the chain.
 */
package com.calvizo.config;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.handler.TenantLineHandler;
import com.baomidou.mybatisplus.extension.plugins.inner.DynamicTableNameInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.TenantLineInnerInterceptor;
import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.mybatisInterceptor.MybatisInterceptor;
import com.calvizo.common.util.StringUtil;

import lombok.RequiredArgsConstructor;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.StringValue;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@AutoConfigureBefore(MybatisPlusConfig.class)
@EnableConfigurationProperties({TenantProperties.class})
@RequiredArgsConstructor
public class MybatisPlusConfig {

    private final TenantProperties tenantProperties;

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // 动态表名
        DynamicTableNameInnerInterceptor dynamicTableNameInnerInterceptor = new DynamicTableNameInnerInterceptor();
        // Runs for each table of each statement: with tenant id "7" and a dynamic list holding
        // "order", a table ORDER becomes ORDER_7 because the list match ignores case, while the
        // name keeps its original case. With no tenant id, every name passes through unchanged.
        dynamicTableNameInnerInterceptor.setTableNameHandler((sql, tableName) -> {
            String tenantId = TenantContextHolder.getTenantId();
            if (StringUtil.isNotEmpty(tenantId) && tenantProperties.getDynamicTables()
                    .stream()
                    .anyMatch(t -> t.equalsIgnoreCase(tableName)))
                return tableName + "_" + tenantId;
            return tableName;
        });
        interceptor.addInnerInterceptor(dynamicTableNameInnerInterceptor);
        // 多租户
        interceptor.addInnerInterceptor(new TenantLineInnerInterceptor(new TenantLineHandler() {
            @Override
            public Expression getTenantId() {
                String tenantId = TenantContextHolder.getTenantId();
                if (StringUtil.isNotEmpty(tenantId))
                    return new StringValue(tenantId);
                // Without a tenant id the column is compared against SQL NULL rather than having
                // the condition dropped.
                return new NullValue();
            }

            @Override
            public String getTenantIdColumn() {
                return tenantProperties.getColumn();
            }

            @Override
            public boolean ignoreTable(String tableName) {
                // A table is exempt when it equals an ignored name ignoring case, or starts with
                // that name plus "_tid", which is case-sensitive: ignored name "user" exempts USER
                // and user_tid5 but not USER_TID5.
                return tenantProperties.getIgnoreTables()
                        .stream()
                        .anyMatch((t) -> tableName.startsWith(t + "_tid") || tableName.equalsIgnoreCase(t));
            }
        }));
        //分页
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MYSQL));
        return interceptor;
    }

    @Bean
    public MybatisInterceptor mybatisInterceptor() {
        MybatisInterceptor mybatisInterceptor = new MybatisInterceptor();
        return mybatisInterceptor;
    }
}
