/*
 * Request body for adding one item to a named queue, with a priority, an optional deadline and
 * caller-defined keys, plus the job, agent and process codes inherited from BaseApiVo.
 */
package com.calvizo.api.apione.model.vo;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

import javax.validation.constraints.Future;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

public class AddQueueItem extends BaseApiVo {

	@NotBlank(message = "{queueItem.queueName.notBlank}")
	@Length(min = 2, max = 64, message = "{queueItem.queueName.length}")
	@ApiModelProperty(value = "队列名")
	private String queueName;
	
	@NotBlank(message = "{queueItem.priority.notBlank}")
	@Pattern(regexp = "^(high)|(normal)|(low)$", message = "{queueItem.priority.formatError}")
	@ApiModelProperty(value = "队列项级别 high(高)、normal(中) 、low (低)")
	private String priority;
	
	@JsonFormat(pattern="yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
	@Future(message="{queueItem.deadline.invalid}")
	@ApiModelProperty(value="过期时间")
	private Date deadline;
	
	/**
	 * No constraints here, so the list may be null or empty.
	 */
	@ApiModelProperty(value="用户自定义的key")
	private List<QueueItemKey> keys;

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public Date getDeadline() {
		return deadline;
	}

	public void setDeadline(Date deadline) {
		this.deadline = deadline;
	}

	public List<QueueItemKey> getKeys() {
		return keys;
	}

	public void setKeys(List<QueueItemKey> keys) {
		this.keys = keys;
	}

}
