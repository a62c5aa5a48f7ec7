/*
 * Holds the file.* settings: folders and URLs for shared files, packages, libraries, images,
 * licences, thumbnails and logs, plus the list canDownDirs. Spring Boot binds them through the
 * setters that Lombok generates.
 */
package com.calvizo.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

import java.util.List;

/**
 * Folders and URLs of the files the program keeps (file.* in application.yml).
 */
@Data
@Component
@ConfigurationProperties(prefix = "file")
public class FileConfig {

    private String shareFilePath;
    private String shareFileUrl;
    private String ipkgPath;
    private String ipkgUrl;
    private String ipkgDirPath;
    private String ipkgDirUrl;
    private String imgUrl;
    private String imgUrlDefault;
    private String imgPngUrl;
    private String iconImagePath;
    private String iconPngPath;
    private String fileZipPath;
    private String fileFormal;
    private String fileTemp;
    private String uppkgFile;
    private String uppkgTemporaryFile;
    private String ilibPath;
    private String ilibTempPath;
    private String iLibUrl;
    private String sessionImage;
    private String thumbnailTime;
    private String thumbnailImage;
    private String licensePath;
    private String offlinePath;
    /**
     * Spring Boot binds this list from a YAML list or from a comma-separated value.
     */
    private List<String> canDownDirs;
    private String systemLogPath;
    private String licenseLogPath;
    private String xxlJobLogPath;
    private String ssoLogPath;
    private String robotLogPath;
    private String icLogPath;
    private String gatewayLogPath;
    private String flowGatewayLogPath;
    private String consoleLogPath;
    private String esIsaPath;
    private String esPath;

    /**
     * Lombok would name these accessors getILibUrl and setILibUrl, which bean introspection reads
     * as property ILibUrl. Lombok skips a method whose name matches an existing one when case is
     * ignored, so these hand-written accessors keep the property named iLibUrl for binding.
     */
    public String getiLibUrl() {
        return iLibUrl;
    }

    public void setiLibUrl(String iLibUrl) {
        this.iLibUrl = iLibUrl;
    }
}
