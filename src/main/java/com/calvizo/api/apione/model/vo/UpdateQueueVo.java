/*
 * Open API request to record a queue item's outcome, with the same four fields as
 * UpdateQueueItemVo. It is a standalone Serializable class rather than a subclass of BaseApiVo.
 */
package com.calvizo.api.apione.model.vo;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * 更新队列项状态（开放接口）
 */
public class UpdateQueueVo implements Serializable {

	@ApiModelProperty(value = "队列项编号", required = true)
	private String itemNo;

	@ApiModelProperty(value = "状态 succ(成功)、failed(失败)", required = true)
	private String status;

	/**
	 * Result is optional and may stay null.
	 */
	@ApiModelProperty(value = "处理结果")
	private String result;

	@ApiModelProperty(value = "队列名", required = true)
	private String queueName;

	public String getItemNo() {
		return itemNo;
	}

	public void setItemNo(String itemNo) {
		this.itemNo = itemNo;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}
}
