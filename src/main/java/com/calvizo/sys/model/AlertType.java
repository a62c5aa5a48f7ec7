/*
 * Entity for table t_alerts_type: a notification type with four recipient-role flags, a default
 * flag and a non-persisted isSelected marker for views. Its constants give upper-case names for
 * the role flags and the level strings info, warn, error and fatal.
 */
package com.calvizo.sys.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * <p>
 * 通知类型字典
 * </p>
 *
 */
@Getter
@Setter
@ApiModel("通知类型字典")
@TableName("t_alerts_type")
public class AlertType extends ISearchEntity {

	private static final long serialVersionUID = -6738448903453139304L;
	/**
	 * Upper-case names of the four cont* flags, for example contManager pairs with CONT_MANAGER.
	 */
	public static final String CONT_MANAGER = "CONT_MANAGER";
	public static final String CONT_DEVELOPER = "CONT_DEVELOPER";
	public static final String CONT_OWNER = "CONT_OWNER";
	public static final String CONT_APPLY = "CONT_APPLY";

	/**
	 * Level strings; Alerts defines only info and error of these.
	 */
	public static final String LEVEL_INFO = "info";
	public static final String LEVEL_WARN = "warn";
	public static final String LEVEL_ERROR = "error";
	public static final String LEVEL_FATAL = "fatal";




	@ApiModelProperty(value = "通知名称")
	private String alertName;

	@ApiModelProperty(value = "是否通知管理者")
	private Boolean contManager;

	@ApiModelProperty(value = "是否通知开发者")
	private Boolean contDeveloper;

	@ApiModelProperty(value = "是否通知所有者")
	private Boolean contOwner;

	@ApiModelProperty(value = "是否通知使用者")
	private Boolean contApply;

	@ApiModelProperty(value = "是否默认通知")
	private Boolean defaultAlert;
	
	/**
	 * Not stored, so it is null until set; unboxing it directly throws NullPointerException.
	 */
	@ApiModelProperty(value = "是否选中")
	@TableField(exist = false)
	private Boolean isSelected;

}
