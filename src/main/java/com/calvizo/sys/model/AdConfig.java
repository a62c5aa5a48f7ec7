/*
 * Entity for table t_cda_ad_cnf holding one directory connection setup: address, port, base DN,
 * admin account, query filters and sync settings. The static constants are keys and values that
 * other code uses for job data, status and sync results. Three fields marked exist = false travel
 * with the object but are never read from or written to the table.
 */
package com.calvizo.sys.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * <p>
 * AD配置表
 * </p>
 *
 */
@Getter
@Setter
@ApiModel(value = "AD域配置表")
@TableName("t_cda_ad_cnf")
public class AdConfig extends ISearchEntity {
	public static final String DOMAIN = "domain";
	/**
	 * A fully qualified class name held as plain text, so renaming that class does not change this
	 * string.
	 */
	public static final String PATH_ADSYNCJOB = "com.calvizo.sys.task.AdSyncJob";
	public static final String JOB_CLASS_PATH = "JOB_CLASS_PATH";
	public static final String STATUS = "STATUS";
	/**
	 * The two values paired with the STATUS key.
	 */
	public static final Integer STATUS_ZERO = 0;
	public static final Integer STATUS_ONE = 1;
	public static final String ENABLE_AD_LOGIN = "enableAdLogin";
	public static final String USER_EXIST_SYS = "userExistSys";
	public static final String USER_SYNC_SUCC = "userSyncSucc";
	public static final String USER_SYNC_FAIL = "userSyncFail";
	public static final String USER_COUNT = "userCount";

	public static final String TYPE_JOG = "jog";
	public static final String TYPE_AUTO = "auto";

	/**
	 * Values for synchronizeTime: 0 selects the daily sync and 1 the weekly one.
	 */
	public static final Integer SYNCHRONIZETIME_WEEK = 1;
	public static final Integer SYNCHRONIZETIME_DAY = 0;

	/**
	 * Generated by the database (IdType.AUTO), so it is null on a new object until the row is
	 * inserted.
	 */
	@ApiModelProperty(value = "ID")
	@TableId(value = "ID", type = IdType.AUTO)
	private Long id;

	@ApiModelProperty(value = "目标机地址")
	private String adAddress;

	/**
	 * Held as text, so no numeric port range is checked here.
	 */
	@ApiModelProperty(value = "端口")
	private String port;

	@ApiModelProperty(value = "版本")
	private String version;

	@ApiModelProperty(value = "baseDn")
	private String baseDn;

	@ApiModelProperty(value = "管理员账号")
	private String manageAccount;

	@ApiModelProperty(value = "管理员密码")
	private String managePassword;

	/**
	 * Boxed Booleans, so null is possible when a row or request leaves the flag unset; unboxing
	 * null throws NullPointerException.
	 */
	@ApiModelProperty(value = "是否开启AD认证 true开启 false关闭")
	private Boolean adCertification;

	@ApiModelProperty(value = "是否同步用户，部门true开启 false关闭")
	private Boolean synchronize;

	@ApiModelProperty(value = "同步频率 0:每天，1：每周")
	private Integer synchronizeTime;

	@ApiModelProperty(value = "域名")
	private String domain;

	@ApiModelProperty(value = "查询条件")
	private String queryFilter;

	@ApiModelProperty(value = "解析过滤条件")
	private String checkFilter;

	@ApiModelProperty(value = "部门查询过滤条件")
	private String orgQueryFilter;

	@ApiModelProperty(value = "用户查询过滤条件")
	private String userQueryFilter;

	/**
	 * Not columns: the default filter texts and showPws are filled in by other code for display
	 * and are dropped on save.
	 */
	@TableField(exist = false)
	private String defaultOrgQueryFilter;

	@TableField(exist = false)
	private String defaultUserQueryFilter;

	@TableField(exist = false)
	private Boolean showPws;
}
