/*
 * Carries a process file upload along with the id of the submitting user; the API docs mark both
 * as required.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import org.springframework.web.multipart.MultipartFile;

@ApiModel(description = "流程上传入参")
public class ProcUploadVo {
    private static final long serialVersionUID = -4788101110382099611L;

    @ApiModelProperty(value = "用户id", required = true)
    private Long userId;
    /**
     * Spring's MultipartFile handle on the uploaded part; this class neither reads nor checks its
     * content.
     */
    @ApiModelProperty(name = "procFile", value = "流程文件", example = "流程文件", required = true)
    private MultipartFile procFile;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public MultipartFile getProcFile() {
        return procFile;
    }

    public void setProcFile(MultipartFile procFile) {
        this.procFile = procFile;
    }
}
