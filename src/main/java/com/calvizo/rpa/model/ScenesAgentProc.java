/*
 * Maps t_rpa_scenes_agent_proc, which links a robot, by number and alias, to a process code and
 * version. The process name, compliant mode, operating system and client series are exist=false
 * fields, so they are never read from or written to this table.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@ApiModel("场景机器人关联流程")
@TableName("t_rpa_scenes_agent_proc")
@Data
@EqualsAndHashCode(callSuper = true)
public class ScenesAgentProc extends ISearchEntity {
    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "机器人no（-agentNo-）")
    private String robotsNo;

    @ApiModelProperty(value = "机器人别名")
    private String agentAlias;

    @ApiModelProperty(value = "流程编号")
    private String procCode;

    @ApiModelProperty(value = "流程版本")
    private String procVer;

    @ApiModelProperty(value = "流程名称")
    @TableField(exist = false)
    private String procName;

    @ApiModelProperty(value = "兼容模式")
    @TableField(exist = false)
    private Integer compliant;

    @ApiModelProperty(value = "操作系统")
    @TableField(exist = false)
    private Integer operatingSystem;

    @ApiModelProperty(value = "客户端系列")
    @TableField(exist = false)
    private String clientSeries;
}
