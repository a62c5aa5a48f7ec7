package com.calvizo.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Whether passwords arrive encrypted from the clients (encryption.encryption).
 */
@Data
@Component
@ConfigurationProperties(prefix = "encryption")
public class EncryptionConfig {

    /**
     * A primitive, so it is false when encryption.encryption is not set.
     */
    private boolean encryption;
}
