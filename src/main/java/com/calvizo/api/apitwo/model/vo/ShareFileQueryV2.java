/*
 * Carries the filters for a paged shared-file lookup on top of the paging fields inherited from
 * ApiPage: a file name, a tag string, an upload type and a job number, each a plain nullable
 * string with a getter and setter.
 */
package com.calvizo.api.apitwo.model.vo;

import com.calvizo.api.apione.model.vo.ApiPage;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

 /**
 * @projectName: isearch
 * @description: 文件查询条件
 */
@ApiModel(description="文件查询条件")
public class ShareFileQueryV2 extends ApiPage {
    private static final long serialVersionUID = 8962683529925562326L;

    @ApiModelProperty(value="文件名")
    private String fileName;
    /**
     * The five-tag limit and the comma separator appear only in the API model description; this
     * class stores the raw string and neither splits nor counts it.
     */
    @ApiModelProperty(value="文件标签，逗号分隔，最多5个")
    private String fileTag;
    /**
     * Required is declared only for the Swagger model, so an omitted value still arrives here as
     * null.
     */
    @ApiModelProperty(value="上传方式， user个人/proc流程", required = true)
    private String upType;
    @ApiModelProperty(value="任务编号")
    private String jobNo;
    
    
    public String getFileTag() {
        return fileTag;
    }
    public void setFileTag(String fileTag) {
        this.fileTag = fileTag;
    }
    public String getFileName() {
        return fileName;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    public String getUpType() {
        return upType;
    }
    public void setUpType(String upType) {
        this.upType = upType;
    }
    public String getJobNo() {
		return jobNo;
	}
    
	public void setJobNo(String jobNo) {
		this.jobNo = jobNo;
	}
    
}
