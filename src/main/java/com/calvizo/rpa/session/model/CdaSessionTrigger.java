/*
 * Entity of one trigger event within a recording: a start action creates the row, and a matching
 * stop fills its end fields.
 */
package com.calvizo.rpa.session.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * @Title: 录屏会话外部触发事件（开始/结束偏移）
 */
@ApiModel(value = "录屏会话事件")
@TableName("t_cda_session_trigger")
@Data
@EqualsAndHashCode(callSuper = true)
public class CdaSessionTrigger extends ISearchEntity {
    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "录屏编号")
    private String sessionNo;

    /**
     * Taken from pk, else from ipk; a stop matches rows by session number and this value, and rows
     * where it is null get the job ID once the job is linked.
     */
    @ApiModelProperty(value = "外部主键（任务ID）")
    private String triggerPk;

    @ApiModelProperty(value = "内部主键")
    private String triggerIpk;

    /**
     * Both offsets come from s_offset_time, and are 0 when it is absent.
     */
    @ApiModelProperty(value = "开始偏移（毫秒）")
    private Long offsetTimeB;

    @ApiModelProperty(value = "结束偏移（毫秒）")
    private Long offsetTimeE;

    /**
     * Full JSON of the start and the stop message.
     */
    private String paramsB;

    private String paramsE;

    private String triggerTimeB;

    private String triggerTimeE;
}
