/*
 * Pairs a record id with a fileTag value, with no base class and no behaviour beyond getters and
 * setters.
 */
package com.calvizo.rpa.model.vo;

import io.swagger.annotations.ApiModelProperty;

public class ModifyTagVo {

    @ApiModelProperty("id")
    private Long id;

    @ApiModelProperty("fileTag")
    private String fileTag;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFileTag() {
        return fileTag;
    }

    public void setFileTag(String fileTag) {
        this.fileTag = fileTag;
    }
}
