package com.calvizo.config;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The largest upload, as Spring's multipart setting gives it.
 */
@Data
@Component
public class FileSizeConfig {

    /**
     * No default here, so startup fails if the property is unset. Kept as raw text, not bytes.
     */
    @Value("${spring.servlet.multipart.max-file-size}")
    private String maxFileSize;
}
