/*
 * One custom key/value pair of a queue item; the value is an untyped Object, so its JSON form
 * depends on what callers store.
 */
package com.calvizo.api.apione.model.vo;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * 队列项的自定义键值
 */
public class QueueItemKey implements Serializable {

	@ApiModelProperty(value = "键")
	private String key;

	@ApiModelProperty(value = "值")
	private Object value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
