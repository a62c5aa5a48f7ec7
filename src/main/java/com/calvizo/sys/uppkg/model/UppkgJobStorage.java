/*
 * Job id, version and file path; Lombok turns the upper-case field ID into getID and setID.
 */
package com.calvizo.sys.uppkg.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Redis 中缓存的升级任务（按终端唯一标识或 -all-）
 */
@Getter
@Setter
public class UppkgJobStorage implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long ID;

    private String version;

    private String filePath;
}
