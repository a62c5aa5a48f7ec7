package com.calvizo.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-tenant settings (tenant.* in application.yml): the tenant column, the tables kept per tenant,
 * the tables shared by all tenants, and the tenant of requests that name none.
 */
@Data
@ConfigurationProperties(prefix = "tenant")
public class TenantProperties {

    private String column;

    /**
     * Lists start empty, so an absent key gives no tables rather than null.
     */
    private List<String> dynamicTables = new ArrayList<>();

    private List<String> ignoreTables = new ArrayList<>();

    /**
     * Stays null when unset.
     */
    private String defaultTenant;
}
