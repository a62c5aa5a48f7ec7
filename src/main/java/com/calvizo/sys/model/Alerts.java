/*
 * Entity for table t_alerts: one notification for one user, with module, level, time, text,
 * status, four send-to-role flags and a job number. The fields marked exist = false are not
 * columns and only carry data for display or email. createTime and modifyTime are inherited from
 * ISearchEntity, since they are used here but not declared.
 */
package com.calvizo.sys.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.calvizo.common.base.model.ISearchEntity;
import com.calvizo.common.util.DateUtils;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

import lombok.Getter;
import lombok.Setter;

/**
 * <p>
 * 用户通知信息表
 * </p>
 *
 */
@Getter
@Setter
@ApiModel(value = "用户通知信息表")
@TableName("t_alerts")
public class Alerts extends ISearchEntity  {

	private static final long serialVersionUID = 1L;
	public static final String ALERT_USERID = "ALERT_USERID";
	public static final String ALERT_STATUS = "ALERT_STATUS";

	/**
	 * Values held in alertStatus; this class defines only unsent and read.
	 */
	public static final String STATUS_UNSENT = "unsent";
	public static final String STATUS_READ = "read";
	
	/**
	 * Values for alertLevel; AlertType also defines warn and fatal.
	 */
	public static final String LEVEL_INFO = "info";
	public static final String LEVEL_ERROR = "error";

	@ApiModelProperty(value = "用户id")
	private Long alertUserid;

	@ApiModelProperty(value = "模块")
	private String alertModule;

	@ApiModelProperty(value = "模块Key")
	@TableField(exist = false)
	private String alertModuleKey;

	@ApiModelProperty(value = "告警级别")
	private String alertLevel;

	/**
	 * Jackson formats this with the given pattern in GMT+8 whatever the server time zone, so one
	 * instant always gives the same text.
	 */
	@ApiModelProperty(value = "告警时间")
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
	protected Timestamp alertTime;

	@ApiModelProperty(value = "告警内容")
	private String alertDesc;

	@ApiModelProperty(value = "告警状态")
	private String alertStatus;

	@ApiModelProperty(value = "是否发送管理者")
	private Boolean sendManager;

	@ApiModelProperty(value = "是否发送开发者")
	private Boolean sendDeveloper;

	@ApiModelProperty(value = "是否发送所有者")
	private Boolean sendOwner;

	@ApiModelProperty(value = "是否发送使用者")
	private Boolean sendApply;

	@ApiModelProperty(value = "任务编号")
	private String jobNo;


	@ApiModelProperty(value = "通知描述-发送邮件时使用")
	@TableField(exist = false)
	private String alertEmailDesc;
	
	@ApiModelProperty("是否可以播放录像")
	@TableField(exist = false)
	private Boolean whetherVideo;

	@ApiModelProperty(value = "版本")
	@TableField(exist = false)
	private String clientSeries;
	
	@ApiModelProperty(value = "显示创建时间")
	@TableField(exist = false)
	protected String showCreateTime;
	
	@ApiModelProperty(value = "显示修改时间")
	@TableField(exist = false)
	protected String showModifyTime;
	
	@ApiModelProperty(value = "任务id")
	@TableField(exist = false)
	private Long jobId;

	// Derived from createTime, the stored field is ignored
	public String getShowCreateTime() {
		// Because this method exists, Lombok's @Getter generates no getter for the field, so JSON
		// output takes this computed value on every call.
		return DateUtils.strToBefore(createTime);
	}

	// Derived from modifyTime, the stored field is ignored
	public String getShowModifyTime() {
		// Same as the method above, but derived from the last modification time.
		return DateUtils.strToBefore(modifyTime);
	}
}
