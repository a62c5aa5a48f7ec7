/*
 * Response bean for one job run, giving the job's id, number and status and the process it ran,
 * with its code, name, version, file and designer version; Lombok adds getters and setters only,
 * so there is no equals, hashCode or toString.
 */
package com.calvizo.oapi.oapicloudmall.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@ApiModel(description = "任务运行结果")
public class JobRunResult {

    @ApiModelProperty("任务id")
    private Long jobId;

    @ApiModelProperty("任务编号")
    private String jobNo;

    @ApiModelProperty("任务状态")
    private String status;

    @ApiModelProperty("流程编号")
    private String procCode;

    @ApiModelProperty("流程文件")
    private String procFile;

    @ApiModelProperty("设计器版本")
    private String studioVer;

    @ApiModelProperty("流程名")
    private String procName;

    @ApiModelProperty("产生方式")
    private String produceType;

    @ApiModelProperty("流程版本")
    private String procVer;
}
