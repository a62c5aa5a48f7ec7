/*
 * Spring bean bound to the ding.* properties that gathers credentials, identifiers, codes and
 * endpoint URLs as plain strings behind Lombok getters and setters. It holds values only and makes
 * no calls. Any key left out of the configuration leaves its field null, so callers must handle an
 * absent setting themselves.
 */
package com.calvizo.config;

import lombok.Getter;
import lombok.Setter;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "ding")
public class DingConfig {

    @Getter
    @Setter
    String corpid;

    @Getter
    @Setter
    String corpsecret;

    @Getter
    @Setter
    String appKey;

    @Getter
    @Setter
    String appSecret;

    @Getter
    @Setter
    String processCode;

    @Getter
    @Setter
    String approvalTokenUrl;

    @Getter
    @Setter
    String originator_user_id;

    @Getter
    @Setter
    String dept_id;

    @Getter
    @Setter
    String approvers;

    @Getter
    @Setter
    String cc_list;

    @Getter
    @Setter
    String applyProcessUrl;

    @Getter
    @Setter
    String saleDepartmentId;

    @Getter
    @Setter
    String departmentListUrl;

    @Getter
    @Setter
    String getProcessByIdUrl;
    
    @Getter
    @Setter
    String sellerProcessCode;

    @Getter
    @Setter
    String agentId;
}
