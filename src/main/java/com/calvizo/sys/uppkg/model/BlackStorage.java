/*
 * Holds only a job id; being Serializable with a fixed serialVersionUID lets it be stored in
 * serialized form.
 */
package com.calvizo.sys.uppkg.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * 升级黑名单中的终端正在执行的升级任务
 */
@Getter
@Setter
public class BlackStorage implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long jobId;
}
