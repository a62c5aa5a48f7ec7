/*
 * Serializable request body carrying the raw license file text to be checked and parsed.
 */
package com.calvizo.sys.model.query;

import lombok.Data;

import java.io.Serializable;

/**
 * 许可解析请求（发往许可服务器）
 */
@Data
public class LicenseQuery implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 许可文件内容 */
    private String licText;
}
