package com.calvizo.sso.model.vo;

import lombok.Data;

import javax.naming.Name;

import org.springframework.ldap.odm.annotations.Attribute;
import org.springframework.ldap.odm.annotations.Entry;
import org.springframework.ldap.odm.annotations.Id;

/**
 * AD 域用户（LDAP ODM）
 */
@Data
@Entry(objectClasses = {"user"})
public class PersonVo {

    // Distinguished name of the entry, used as its LDAP key.
    @Id
    private Name id;

    // The login account name, as opposed to name, the display name.
    @Attribute(name = "sAMAccountName")
    private String loginName;

    @Attribute(name = "name")
    private String userName;

    @Attribute(name = "distinguishedName")
    private String distinguishedName;

    @Attribute(name = "userPrincipalName")
    private String userPrincipalName;
}
