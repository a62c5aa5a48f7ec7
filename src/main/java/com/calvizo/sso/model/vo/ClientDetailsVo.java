/*
 * Read-only view over an OauthClient that exposes its id and secret. It turns two integer flags
 * into booleans that are true only when the stored value is 1.
 */
package com.calvizo.sso.model.vo;

import com.calvizo.sso.model.OauthClient;

import java.util.Set;

/**
 * OAuth客户端认证实体
 */

public final class ClientDetailsVo {
    private OauthClient client;

    public ClientDetailsVo(OauthClient clientDetails) {
        this.client = clientDetails;
    }

    /**
     * With this constructor client stays null, and each accessor below dereferences it.
     */
    public ClientDetailsVo(){}

    public String getClientId(){
        return client.getClientId();
    }

    public boolean isSecretRequired(){
        return client.getIsSecretRequired() == 1;
    }

    public String getClientSecret(){
        return client.getClientSecret();
    }

    private Set<String> scope;

    public boolean isScoped(){
        return client.getIsScoped() == 1;
    }

}
