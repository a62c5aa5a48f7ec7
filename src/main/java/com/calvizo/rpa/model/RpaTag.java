/*
 * Maps a file tag to t_rpa_file_tag with its name, creator id and name, and a use count. TAG_NAME
 * and CREATE_USER_ID spell the snake-case column names of tagName and createUserId in lower case.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("文件标签")
@TableName("t_rpa_file_tag")
public class RpaTag extends ISearchEntity {

	private static final long serialVersionUID = 1L;
	
	/**
	 * 标签名
	 */
	public static final String TAG_NAME = "tag_name";
	/**
	 * 创建人id
	 */
	public static final String CREATE_USER_ID = "create_user_id";
	/**
	 * 标签名
	 */
	@ApiModelProperty("标签名")
	private String tagName;
	/**
	 * 创建人id
	 */
	@ApiModelProperty("创建人id")
	private Long createUserId;
	/**
	 * 创建人名
	 */
	@ApiModelProperty("创建人名")
	private String createUserName;
	/**
	 * 使用次数
	 */
	@ApiModelProperty("使用次数")
	private Long useCount;
	
	public String getTagName() {
		return tagName;
	}
	public void setTagName(String tagName) {
		this.tagName = tagName;
	}
	public Long getCreateUserId() {
		return createUserId;
	}
	public void setCreateUserId(Long createUserId) {
		this.createUserId = createUserId;
	}
	public String getCreateUserName() {
		return createUserName;
	}
	public void setCreateUserName(String createUserName) {
		this.createUserName = createUserName;
	}
	/**
	 * useCount is a plain stored Long that nothing here increments, so the count changes only when
	 * a caller sets a new value.
	 */
	public Long getUseCount() {
		return useCount;
	}
	public void setUseCount(Long useCount) {
		this.useCount = useCount;
	}
	
	

}
