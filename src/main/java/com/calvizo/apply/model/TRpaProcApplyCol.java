/*
 * Maps one row of the t_rpa_proc_apply_col favourites table, linking a process (id, code, name) to
 * a user and an identity id. The fields are plain getter and setter pairs.
 */
package com.calvizo.apply.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;

/**
 * <pre>
 * 收藏表
 * </pre>
 */
@ApiModel("收藏表")
@TableName("t_rpa_proc_apply_col")
public class TRpaProcApplyCol extends ISearchEntity {
	private static final long serialVersionUID = 1L;

	private Long procId;
	private String procCode;
	private String procName;

	/**
	 * Holds the column name as a constant. Because it is static, MyBatis-Plus does not map it as a
	 * table field.
	 */
	public static final String USER_ID = "USER_ID";

	private Long userId;

	private String userName;

	private String userAlias;

	/**
	 * Primitive long, so it reads 0 rather than null when unset, unlike the boxed userId and
	 * procId.
	 */
	private long idenId;

	public Long getProcId() {
		return procId;
	}

	public String getProcCode() {
		return procCode;
	}

	public String getProcName() {
		return procName;
	}

	public Long getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserAlias() {
		return userAlias;
	}

	public void setProcId(Long procId) {
		this.procId = procId;
	}

	public void setProcCode(String procCode) {
		this.procCode = procCode;
	}

	public void setProcName(String procName) {
		this.procName = procName;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserAlias(String userAlias) {
		this.userAlias = userAlias;
	}

	public long getIdenId() {
		return idenId;
	}

	public void setIdenId(long idenId) {
		this.idenId = idenId;
	}
}
