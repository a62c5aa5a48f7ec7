/*
 * Carries the process code, process version, start time and job number for a manual run, with the
 * start time kept as unparsed text.
 */
package com.calvizo.rpa.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

/**  
 * @Package: com.calvizo.rpa.model.vo
 * @ClassName: HandSaveJobVo
 * @Description: 手动执行
 */
public class HandSaveJobVo extends ISearchEntityVo {
	@ApiModelProperty(value = "流程编号")
	private String proc_code;

	@ApiModelProperty(value = "流程版本")
	private String proc_ver;


	@ApiModelProperty(value = "开始时间")
	private String start_time;


	@ApiModelProperty(value = "任务编号")
	private String job_no;


	/**
	 * Jackson strips get and lowercases the leading P, so this getter yields the JSON key
	 * proc_code; the other three getters map to snake_case keys the same way.
	 */
	public String getProc_code() {
		return proc_code;
	}

	public void setProc_code(String proc_code) {
		this.proc_code = proc_code;
	}

	public String getProc_ver() {
		return proc_ver;
	}

	public void setProc_ver(String proc_ver) {
		this.proc_ver = proc_ver;
	}

	public String getStart_time() {
		return start_time;
	}

	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}

	public String getJob_no() {
		return job_no;
	}

	public void setJob_no(String job_no) {
		this.job_no = job_no;
	}
}
