/*
 * Entity for table t_alerts_sub_type: one sub-kind of a notification type, linked by alertTypeId,
 * with its own level and four flags choosing which roles are notified.
 */
package com.calvizo.sys.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * <p>
 * 通知子类型字典
 * </p>
 *
 */
@Getter
@Setter
@ApiModel("通知子类型字典")
@TableName("t_alerts_sub_type")
public class AlertSubType extends ISearchEntity {

	private static final long serialVersionUID = -6738448903453139304L;

	/**
	 * Only stores the parent type's id; nothing in this class loads the parent row.
	 */
	@ApiModelProperty(value = "通知类型ID")
	private Long alertTypeId;

	@ApiModelProperty(value = "通知名称")
	private String alertName;
	
	@ApiModelProperty(value = "通知子名称")
	private String alertSubName;

	@ApiModelProperty(value = "通知级别")
	private String alertLevel;

	/**
	 * Same four role flags as AlertType, kept per sub-type so they can differ from the parent's.
	 */
	@ApiModelProperty(value = "是否通知管理者")
	private Boolean contManager;

	@ApiModelProperty(value = "是否通知开发者")
	private Boolean contDeveloper;

	@ApiModelProperty(value = "是否通知所有者")
	private Boolean contOwner;

	@ApiModelProperty(value = "是否通知使用者")
	private Boolean contApply;
}
