/*
 * Request body for deleting a studio, identified by a numeric id and an alias. Because the id is a
 * Long, it is checked with @NotNull. @NotBlank rejects a null, empty or whitespace-only alias.
 * Both fields are marked required for Swagger.
 */
package com.calvizo.oapi.oapithree.model;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

public class OapiStudioDelDto {

    @ApiModelProperty(value = "设计器id", required = true)
    @NotNull(message = "设计器id不能为空")
    private Long id;

    @ApiModelProperty(value = "设计器别名", required = true)
    @NotBlank(message = "设计器别名不能为空")
    private String studioAlias;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStudioAlias() {
        return studioAlias;
    }

    public void setStudioAlias(String studioAlias) {
        this.studioAlias = studioAlias;
    }
}
