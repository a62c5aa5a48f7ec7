/*
 * Carries a request to delete one or more items from a named queue; both values are marked
 * required in the docs.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description="删除队列项入参")
public class QueueDeleteVo {

    /**
     * Typed Object, so any JSON shape binds here, and whoever consumes it must inspect and cast
     * the value.
     */
    @ApiModelProperty(value="队列项",required=true)
    private Object items;

    @ApiModelProperty(value="队列名",required=true)
    private String queueName;

    public Object getItems() {
        return items;
    }

    public void setItems(Object items) {
        this.items = items;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }
}
