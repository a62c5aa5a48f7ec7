/*
 * Page request whose size is capped at 100 on both set and get, so setSize(250) stores 100, while
 * zero or negative sizes pass unchanged.
 */
package com.calvizo.api.apione.model.vo;

import com.calvizo.common.base.query.PageQueryParam;

import io.swagger.annotations.ApiModel;

@ApiModel(description ="分页信息")
public class ApiPage extends PageQueryParam {

	private static final long serialVersionUID = -5334910780968941653L;
	
	@Override
	public int getSize() {
		if(size > 100){
			size = 100;
		}
		return size;
	}
	
	public void setSize(int size) {
		if(size > 100){
			size = 100;
		}
		this.size = size;
	}
}
