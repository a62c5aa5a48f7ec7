/*
 * Describes one asset variable sent to a client: its name, value, type and two flags, all held as
 * plain strings with no validation.
 */
package com.calvizo.api.apione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

@ApiModel(value = "常用变量")
public class AssetInfoVo implements Serializable {

	@ApiModelProperty(value = "变量名称")
	private String assetName;
	@ApiModelProperty(value = "变量值")
	private String assetValue;
	/**
	 * The documented values text and passwd are not checked here; any string is accepted.
	 */
	@ApiModelProperty(value = "变量类型text：文本passwd：密码")
	private String assetType;
	/**
	 * Both flags are strings, not booleans, so nothing here limits them to a fixed pair of values.
	 */
	@ApiModelProperty(value = "客户端可修改")
	private String isClientEdit;
	@ApiModelProperty(value = "是否python表达式")
	private String isPythonExpr;

	public String getAssetName() {
		return assetName;
	}

	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}

	public String getAssetValue() {
		return assetValue;
	}

	public void setAssetValue(String assetValue) {
		this.assetValue = assetValue;
	}

	public String getAssetType() {
		return assetType;
	}

	public void setAssetType(String assetType) {
		this.assetType = assetType;
	}

	public String getIsClientEdit() {
		return isClientEdit;
	}

	public void setIsClientEdit(String isClientEdit) {
		this.isClientEdit = isClientEdit;
	}

	public String getIsPythonExpr() {
		return isPythonExpr;
	}

	public void setIsPythonExpr(String isPythonExpr) {
		this.isPythonExpr = isPythonExpr;
	}
}
