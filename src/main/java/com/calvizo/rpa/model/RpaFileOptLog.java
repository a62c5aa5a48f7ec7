/*
 * Holds one row of the t_rpa_file_opt_log table through the MyBatis-Plus @TableName mapping. Each
 * row records the file that was acted on, the kind of action, who did it and from which
 * department, plus a robot alias, a process name and a free-text description. Every field is a
 * plain value with a getter and setter and no checks, so nulls go straight through to the row. The
 * operator's name and department are columns next to their ids, so a record keeps the values set
 * when it was built.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("文件操作日志")
@TableName("t_rpa_file_opt_log")
public class RpaFileOptLog extends ISearchEntity {

	/**
	 * Java compares this value when deserializing, so changing it makes earlier serialized forms
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 文件id
	 */
	@ApiModelProperty("文件id")
	private Long fileId;
	/**
	 * 操作类型
	 */
	@ApiModelProperty("操作类型")
	private String optType;
	/**
	 * 操作人id
	 */
	@ApiModelProperty("操作人id")
	private Long optUserId;
	/**
	 * 操作人名
	 */
	@ApiModelProperty("操作人名")
	private String optUserName;
	/**
	 * 操作人部门编号
	 */
	@ApiModelProperty("操作人部门编号")
	private String optOrgCode;
	/**
	 * 操作人部门名
	 */
	@ApiModelProperty("操作人部门名")
	private String optOrgName;
	/**
	 * 机器人别名
	 */
	@ApiModelProperty("机器人别名")
	private String agentAlias;
	/**
	 * 流程名称
	 */
	@ApiModelProperty("流程名称")
	private String procName;
	/**
	 * 操作描述
	 */
	@ApiModelProperty("操作描述")
	private String optDesc;
	
	public String getOptDesc() {
		return optDesc;
	}

	public void setOptDesc(String optDesc) {
		this.optDesc = optDesc;
	}

	public Long getFileId() {
		return fileId;
	}

	public void setFileId(Long fileId) {
		this.fileId = fileId;
	}

	public String getOptType() {
		return optType;
	}

	public void setOptType(String optType) {
		this.optType = optType;
	}

	public Long getOptUserId() {
		return optUserId;
	}

	public void setOptUserId(Long optUserId) {
		this.optUserId = optUserId;
	}

	public String getOptUserName() {
		return optUserName;
	}

	public void setOptUserName(String optUserName) {
		this.optUserName = optUserName;
	}

	public String getOptOrgCode() {
		return optOrgCode;
	}

	public void setOptOrgCode(String optOrgCode) {
		this.optOrgCode = optOrgCode;
	}

	public String getOptOrgName() {
		return optOrgName;
	}

	public void setOptOrgName(String optOrgName) {
		this.optOrgName = optOrgName;
	}

	public String getAgentAlias() {
		return agentAlias;
	}

	public void setAgentAlias(String agentAlias) {
		this.agentAlias = agentAlias;
	}

	public String getProcName() {
		return procName;
	}

	public void setProcName(String procName) {
		this.procName = procName;
	}
	
	
	
	
	
}
