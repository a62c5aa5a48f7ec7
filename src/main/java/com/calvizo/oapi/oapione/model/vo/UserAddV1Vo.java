package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModel;

/**
 * v1 用户新增
 */
@ApiModel("用户新增")
public class UserAddV1Vo extends UserAddVo {
}
