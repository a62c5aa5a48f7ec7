package com.calvizo.sso.model;

import lombok.Data;

import java.io.Serializable;

/**
 * OAuth 客户端
 */
@Data
public class OauthClient implements Serializable {
    private static final long serialVersionUID = 1L;

    private String clientId;

    /**
     * Whether it is demanded is given by isSecretRequired.
     */
    private String clientSecret;

    /** 是否需要密钥 1是 0否 */
    private Integer isSecretRequired;

    /** 是否限定范围 1是 0否 */
    private Integer isScoped;
}
