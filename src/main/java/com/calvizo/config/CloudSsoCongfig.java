/*
 * Spring bean holding the single.whiteList setting as one raw string; the @Value placeholder has
 * no default, so a missing key stops context startup.
 */
package com.calvizo.config;

import lombok.Getter;
import lombok.Setter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "single")
public class CloudSsoCongfig {

    @Getter
    @Setter
    @Value("${single.whiteList}")
    String whiteList;
}
