/*
 * Robot search filter that adds one global search string, tx, to OapiPage, labelled for the API
 * docs through Swagger.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "机器人搜索条件")
public class RobotQuery extends OapiPage {
	private static final long serialVersionUID = 2715886844014117245L;
	@ApiModelProperty(value = "全局搜索条件")
	private String tx;

	public String getTx() {
		return tx;
	}

	public void setTx(String tx) {
		this.tx = tx;
	}

}
