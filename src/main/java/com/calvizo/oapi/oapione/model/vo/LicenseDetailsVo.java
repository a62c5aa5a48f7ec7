/*
 * Holds one license record from the t_license table through MyBatis-Plus, with Lombok accessors.
 * For each product kind it pairs a licensed total with a consumed count, and it adds validity
 * dates, a status code and the machine code the license is bound to.
 */
package com.calvizo.oapi.oapione.model.vo;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.OapiEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Date;
import java.sql.Timestamp;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@TableName("t_license")
@ApiModel("许可信息")
public class LicenseDetailsVo extends OapiEntity {
	private static final long serialVersionUID = -779766607152858699L;

	@ApiModelProperty("许可编号")
	private String licSn;

	@ApiModelProperty("导入时间")
	private Timestamp licTime;

	@ApiModelProperty("许可类型（trial试用，official正式）")
	private String licType;

	@ApiModelProperty("是否包含平台许可")
	private String isIncludePlatform;

	/**
	 * Counts are Integer wrappers, so a column with no value reads as null rather than 0.
	 */
	@ApiModelProperty("设计器许可数")
	private Integer totalStudios;

	@ApiModelProperty("机器人许可数")
	private Integer totalRobots;

	@ApiModelProperty("前台机器人许可总数")
	private Integer totalAssistants;

	@ApiModelProperty("场景机器人许可总数")
	private Integer totalScenes;

	@ApiModelProperty("已消耗设计器数")
	private Integer usedStudios;

	@ApiModelProperty("已消耗机器人数")
	private Integer usedRobots;

	@ApiModelProperty("已消耗前台机器人数")
	private Integer usedAssistants;

	@ApiModelProperty("管理者机器人数")
	private Integer managerRobots;
	
	@ApiModelProperty("个人机器人数")
	private Integer personalRobots;

	@ApiModelProperty("已消耗场景机器人数")
	private Integer usedScenes;

	@ApiModelProperty("许可开始时间")
	private Date dateStart;

	@ApiModelProperty("许可有效期")
	private Date dateExpiry;

	@ApiModelProperty("描述信息")
	private String description;

	@ApiModelProperty("许可状态:0 有效;1 无效;2 机器码错误;3 已过期")
	private Integer status;

	@ApiModelProperty("所在机器机器码")
	private String bindDcode;
}
