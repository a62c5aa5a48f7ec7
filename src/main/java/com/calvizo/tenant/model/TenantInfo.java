/*
 * Maps a t_tenant_info row through MyBatis-Plus, with a Lombok equality that also calls the
 * ISearchEntity one. tenantId is the value other tables store in TENANT_ID, while validLicenseNum
 * and licenseExpTime sum up the tenant's licences as a count and the earliest expiry.
 * DEFAULT_TENANT_VAL and STATUS_ON are the values that mark the default tenant and an enabled
 * tenant.
 */
package com.calvizo.tenant.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.sql.Timestamp;

/**
 * 租户信息：也以 Java 对象存于 Redis 哈希 RedisKeyItems.TENANT（键为租户名，默认租户另存于 "default_tenant"）。
 */
@ApiModel(value = "租户信息")
@TableName("t_tenant_info")
@Data
@EqualsAndHashCode(callSuper = true)
public class TenantInfo extends ISearchEntity {
    private static final long serialVersionUID = 1L;

    /** default_flag：默认租户 */
    public static final Integer DEFAULT_TENANT_VAL = 1;
    /** tenant_status：启用 */
    public static final Integer STATUS_ON = 1;

    @ApiModelProperty(value = "租户ID（各表 TENANT_ID 的值）")
    private String tenantId;

    @ApiModelProperty(value = "租户名")
    private String tenantName;

    @ApiModelProperty(value = "有效许可数")
    private Integer validLicenseNum;

    @ApiModelProperty(value = "许可最早到期时间")
    private Timestamp licenseExpTime;
}
