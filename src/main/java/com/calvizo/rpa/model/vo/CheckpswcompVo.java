/*
 * Holds the password string that is submitted for a complexity check.
 */
package com.calvizo.rpa.model.vo;

import lombok.Data;

/**
 * 密码复杂度校验参数
 */
@Data
public class CheckpswcompVo {

    private String psw;
}
