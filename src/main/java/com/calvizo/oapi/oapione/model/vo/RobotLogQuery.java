/*
 * Filter for a paged query of task run logs. It extends OapiPage with a task id, a run-time window
 * and a free-text search condition, and Swagger annotations describe each field for the API docs.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "任务日志查询条件")
public class RobotLogQuery extends OapiPage {
	private static final long serialVersionUID = 8793983037089144005L;
	@ApiModelProperty(value = "任务id")
	private Long taskId;
	@ApiModelProperty(value = "开始时间")
	private String runTimeBeg;
	@ApiModelProperty(value = "结束时间")
	private String runTimeEnd;
	@ApiModelProperty(value = "搜索条件")
	private String searchConditions;

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public String getRunTimeBeg() {
		return runTimeBeg;
	}

	public void setRunTimeBeg(String runTimeBeg) {
		this.runTimeBeg = runTimeBeg;
	}

	public String getRunTimeEnd() {
		return runTimeEnd;
	}

	public void setRunTimeEnd(String runTimeEnd) {
		this.runTimeEnd = runTimeEnd;
	}

	public String getSearchConditions() {
		return searchConditions;
	}

	public void setSearchConditions(String searchConditions) {
		this.searchConditions = searchConditions;
	}
}
