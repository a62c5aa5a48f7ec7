/*
 * Request to remove items from a named queue; neither field carries a validation constraint.
 */
package com.calvizo.api.apione.model.vo;

import io.swagger.annotations.ApiModelProperty;

public class DeleteQueueItemVo extends BaseApiVo {

	/**
	 * Typed as Object, so Jackson binds whatever JSON shape arrives, such as a list, map or single
	 * value; required=true only marks the Swagger docs.
	 */
	@ApiModelProperty(value = "队列项", required = true)
	private Object items;
	
	@ApiModelProperty(value = "队列名", required = true)
	private String queueName;
	
	public String getQueueName() {
		return queueName;
	}
	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}
	public Object getItems() {
		return items;
	}
	public void setItems(Object items) {
		this.items = items;
	}
}
