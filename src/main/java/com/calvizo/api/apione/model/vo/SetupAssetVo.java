/*
 * Request to set one asset variable's value by name, with job, agent and process codes inherited
 * from BaseApiVo.
 */
package com.calvizo.api.apione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;

import org.hibernate.validator.constraints.Length;

@ApiModel(value = "设置变量对象")
public class SetupAssetVo extends BaseApiVo {

	@NotBlank(message = "{asset.assetName.notBlank}")
	@Length(min = 2, max = 64, message = "{asset.assetName.length}")
	@ApiModelProperty(value = "变量名称")
	private String assetName;

	/**
	 * The value needs at least one non-whitespace character but has no length limit, unlike the
	 * name's bound of 2 to 64.
	 */
	@NotBlank(message = "{asset.assetValue.notBlank}")
	@ApiModelProperty(value = "变量值")
	private String assetValue;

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

}
