/*
 * Carries one generated SQL string and holds shared constants for building it: paths of .ini
 * template files, brace-wrapped placeholder tokens to substitute inside those templates, display
 * names of integrations, and two auth id values. Lombok @Data generates the getter, setter,
 * equals, hashCode and toString for the single instance field only, since static fields are
 * excluded.
 */
package com.calvizo.sys.model.vo;

import lombok.Data;

@Data
public class CreateSqlVo {

  /**
   * These paths are plain relative strings; nothing here opens them, so callers decide how they
   * are resolved, for example against the classpath.
   */
  public static final String		DDL_INFO					= "sql/ddl.ini";		// 生成表信息

  public static final String		DML_INFO					= "sql/dml.ini";		// 生成表信息


  public static final String		ROLE_DML_INFO				= "sql/role_dml.ini";	//生成角色权限信息

  public static final String		LINKER_DML_INFO				= "sql/linker_dml.ini";	//生成钉钉内置机器人

  public static final String		LINKER_VERSION_DML_INFO		= "sql/linker_version_dml.ini";	//生成钉钉版本依赖

  public static final String		LINKER_DOCUMENT_DML_INFO	= "sql/linker_document_dml.ini";	//生成钉钉API文档

  public static final String		T_IC_CUSTOM_AUTH_CONF_DML	= "sql/t_ic_custom_auth_conf_dml.ini";	//自定义权限校验

  /**
   * Each token keeps its closing brace, so "{tenantId}" never matches inside "{tenantIdStr}" and
   * "{linkerId}" never matches inside "{linkerId_ding}"; replacing them with String.replace works
   * in any order.
   */
  public static final String		TENANT_UNIT					= "{tenantId}";			//租户

  public static final String		TENANT_UNIT_STR				= "{tenantIdStr}";		//租户id

  public static final String		TENANT_ALL_UNIT				= "{all}";				//超级管理员

  public static final String		TENANT_MANAGER_UNIT			= "{manager}";			//管理员

  public static final String		TENANT_DEVELOPER_UNIT		= "{developer}";		//开发者

  public static final String		TENANT_OWNER_UNIT			= "{owner}";			//拥有者(没有收费应用,如钉钉)

  public static final String		TENANT_APPLY_UNIT			= "{apply}";			//使用者(没有收费应用,如钉钉)

  public static final String		TENANT_DEVANDAPP_UNIT		= "{devAndApp}";		//开发者和使用者(收费应用)

  public static final String		LINKER_ID_DING				= "{linkerId_ding}";	//钉钉linker_id

  public static final String		VERSION_ID					= "{versionId}";	//钉钉版本版本id

  public static final String		LINKER_ID                       = "{linkerId}";	//钉钉 内置机器人 linker_id

  public static final String		LINKER_URL                      = "{url}";	//钉钉 内置机器人URL

  public static final String		LINKER_ID_FENG				= "{linkerId_feng}";	//纷享销客 linker_id_feng

  /**
   * Like the tenant tokens, these are markers to replace in the template text, not cron
   * expressions themselves.
   */
  public static final String		CRON_PLA					= "{cron_pla}"; //定时任务cron占位符

  public static final String		CRON_THIRTY					= "{cron_thirty}"; //30分钟定时任务cron占位符

  public static final String		IC_DING_DING				= "钉钉";

  public static final String		IC_IS_RPA					= "iS-RPA自动化平台";

  public static final String		IC_FENG					= "纷享销客";

  /**
   * Boxed Integer constants; comparing them with equals works for any Integer value, while a null
   * Integer unboxed against them throws NullPointerException.
   */
  public static final Integer     AUTH_ID_ONE                   = 1;

  public static final Integer     AUTH_ID_TWO                   = 2;

  /**
   * The only instance state, so two CreateSqlVo objects are equal exactly when their sql strings
   * are equal.
   */
  private String					sql;


}
