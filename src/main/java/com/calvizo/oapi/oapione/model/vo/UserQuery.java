/*
 * Paged user query, taking paging fields from OapiPage and filtering by user name.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@ApiModel(description = "用户查询条件")
public class UserQuery extends OapiPage {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("用户名")
    private String userName;
}
