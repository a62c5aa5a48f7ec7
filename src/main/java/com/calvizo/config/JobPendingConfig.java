/*
 * Spring bean bound to jobpending.* that holds two Boolean switches, schedule and api, each null
 * rather than false when unset.
 */
package com.calvizo.config;

import lombok.Getter;
import lombok.Setter;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "jobpending")
public class JobPendingConfig {
    @Getter
    @Setter
    Boolean schedule;

    @Getter
    @Setter
    Boolean api;
}
