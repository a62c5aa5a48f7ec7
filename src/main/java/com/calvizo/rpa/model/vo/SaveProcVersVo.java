/*
 * Carries a process code, a version string and a version note for saving a process version. It is
 * a standalone class that does not extend ISearchEntityVo, so it has no search or sort state, and
 * its Swagger labels just repeat the field names.
 */
package com.calvizo.rpa.model.vo;

import io.swagger.annotations.ApiModelProperty;

public class SaveProcVersVo {
	@ApiModelProperty(value = "procCode")
	private String procCode;

	@ApiModelProperty(value = "procVer")
	private String procVer;

	@ApiModelProperty(value = "verExplain")
	private String verExplain;

	public String getProcCode() {
		return procCode;
	}

	public void setProcCode(String procCode) {
		this.procCode = procCode;
	}

	public String getProcVer() {
		return procVer;
	}

	public void setProcVer(String procVer) {
		this.procVer = procVer;
	}

	public String getVerExplain() {
		return verExplain;
	}

	public void setVerExplain(String verExplain) {
		this.verExplain = verExplain;
	}

}
