/*
 * Search view of one license: its serial, total and consumed counts for designers, robots and
 * front-end robots, an expiry date and a status code. Every accessor is written by hand and only
 * stores or returns the field, so no value is checked and any of them may be null.
 */
package com.calvizo.sys.model.vo;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

public class LicenseListVo extends ISearchEntityVo {

	@ApiModelProperty("许可编号")
    private String licSn;

	@ApiModelProperty("设计器许可数")
	private Integer totalStudios;

	@ApiModelProperty("机器人许可数")
	private Integer totalRobots;

	/**
	 * Remaining capacity is not stored; a caller computes it, e.g. totalStudios 5 and usedStudios
	 * 2 leave 3, and must guard against null boxes before subtracting.
	 */
	@ApiModelProperty("已消耗设计器数")
	private Integer usedStudios;

	@ApiModelProperty("已消耗机器人数")
	private Integer usedRobots;

	@ApiModelProperty("前台机器人许可总数")
	private Integer totalAssistants;

	@ApiModelProperty("已消耗前台机器人数")
	private Integer usedAssistants;

	/**
	 * When serialized to JSON, only the calendar date in GMT+8 is written, so an instant at 20:00
	 * UTC appears as the following day's date.
	 */
	@ApiModelProperty("许可有效期")
	@JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
	private Date dateExpiry;

	/**
	 * Only the annotation documents the codes 0 to 3; setStatus accepts any Integer, including
	 * null.
	 */
	@ApiModelProperty("许可状态:0 有效;1 无效;2 机器码错误;3 已过期")
	private Integer status;

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getLicSn() {
		return licSn;
	}

	public void setLicSn(String licSn) {
		this.licSn = licSn;
	}

	public Integer getTotalStudios() {
		return totalStudios;
	}

	public void setTotalStudios(Integer totalStudios) {
		this.totalStudios = totalStudios;
	}

	public Integer getTotalRobots() {
		return totalRobots;
	}

	public void setTotalRobots(Integer totalRobots) {
		this.totalRobots = totalRobots;
	}

	public Integer getUsedStudios() {
		return usedStudios;
	}

	public void setUsedStudios(Integer usedStudios) {
		this.usedStudios = usedStudios;
	}

	public Integer getUsedRobots() {
		return usedRobots;
	}

	public void setUsedRobots(Integer usedRobots) {
		this.usedRobots = usedRobots;
	}

	public Integer getTotalAssistants() {
		return totalAssistants;
	}

	public void setTotalAssistants(Integer totalAssistants) {
		this.totalAssistants = totalAssistants;
	}

	public Integer getUsedAssistants() {
		return usedAssistants;
	}

	public void setUsedAssistants(Integer usedAssistants) {
		this.usedAssistants = usedAssistants;
	}

	public Date getDateExpiry() {
		return dateExpiry;
	}

	public void setDateExpiry(Date dateExpiry) {
		this.dateExpiry = dateExpiry;
	}

}
