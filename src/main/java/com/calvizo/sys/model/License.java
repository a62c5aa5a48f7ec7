/*
 * MyBatis-Plus entity for the t_license table holding the license number and text, type,
 * per-terminal totals and used counts (studio, robot, assistant, scenes), the manager and personal
 * robot split, validity dates, status and bound machine code. Fields marked exist = false carry
 * parsed-license details that are not stored. The constants give the allowed values of
 * isIncludePlatform, status, platformType and licType.
 */
package com.calvizo.sys.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * 许可证信息实体（t_license；开放接口的 OapiLicense 映射同一张表）
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("t_license")
@ApiModel(value = "许可信息")
public class License extends ISearchEntity {

    private static final long serialVersionUID = -779766607152858698L;

    /**
     * Values for isIncludePlatform.
     */
    public static final String INCLUDE_PLAT_TRUE = "yes";
    public static final String INCLUDE_PLAT_FALSE = "no";
    // 有效
    public static final Integer LIC_STATUS_VALID = 0;
    // 无效
    public static final Integer LIC_STATUS_INVALID = 1;
    // 机器码错误
    public static final Integer LIC_STATUS_DCODE_ERR = 2;
    // 已过期
    public static final Integer LIC_STATUS_TRIAL_ERR = 3;
    // 未生效
    public static final Integer LIC_STATUS_NOT_EFFECTIVE = 4;
    /**
     * Values for platformType, then for licType; buildLicTypeDesc reads the licType pair.
     */
    public static final String PLATFORM_TYPE_FACTORY = "factory";
    public static final String PLATFORM_TYPE_COMMON = "common";
    public static final String TYPE_TRIAL = "trial";
    public static final String TYPE_OFFICIAL = "official";

    @ApiModelProperty(value = "许可编号")
    private String licSn;
    @ApiModelProperty(value = "许可内容")
    private String licText;
    @ApiModelProperty(value = "导入时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp licTime;
    @ApiModelProperty(value = "许可类型（trial试用，official正式）")
    private String licType;
    @ApiModelProperty(value = "平台类型:factory(旗舰)、common（专业）")
    private String platformType;
    @ApiModelProperty(value = "是否包含平台许可")
    private String isIncludePlatform;
    @ApiModelProperty(value = "设计器许可数")
    private Integer totalStudios;
    @ApiModelProperty(value = "机器人许可数")
    private Integer totalRobots;
    @ApiModelProperty(value = "前台机器人许可总数")
    private Integer totalAssistants;
    @ApiModelProperty(value = "场景机器人许可数")
    private Integer totalScenes;
    /**
     * Used counts start at 0 on first import and are kept on re-import. The license service raises
     * them when a terminal takes a seat and lowers them, never below 0, when a seat is released.
     */
    @ApiModelProperty(value = "已消耗设计器数")
    private Integer usedStudios;
    @ApiModelProperty(value = "已消耗机器人数")
    private Integer usedRobots;
    @ApiModelProperty(value = "已消耗前台机器人数")
    private Integer usedAssistants;
    @ApiModelProperty(value = "已消耗场景机器人数")
    private Integer usedScenes;
    /**
     * The license service raises or lowers one of these together with usedRobots, choosing by the
     * robot's manager flag.
     */
    @ApiModelProperty(value = "管理者机器人数")
    private Integer managerRobots;
    @ApiModelProperty(value = "个人机器人数")
    private Integer personalRobots;
    @ApiModelProperty(value = "许可开始时间")
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    private Date dateStart;
    @ApiModelProperty(value = "许可有效期")
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    private Date dateExpiry;
    @ApiModelProperty(value = "描述信息")
    private String description;
    @ApiModelProperty(value = "许可状态:0 有效;1 无效;2 机器码错误;3 已过期;4 未生效")
    private Integer status;
    @ApiModelProperty(value = "所在机器机器码")
    private String bindDcode;
    @ApiModelProperty(value = "客户名称")
    private String custName;
    @ApiModelProperty(value = "最后校验日期（yyyy-MM-dd）")
    private String lastUpdateTime;

    /**
     * Not columns; they are filled from the parsed license, and on import deviceCode becomes
     * bindDcode when bindDcode is blank.
     */
    @ApiModelProperty(value = "申请时间")
    @TableField(exist = false)
    private String applyTime;
    @ApiModelProperty(value = "申请人")
    @TableField(exist = false)
    private String applyUser;
    @ApiModelProperty(value = "代理商")
    @TableField(exist = false)
    private String custAgentName;
    @ApiModelProperty(value = "机器码")
    @TableField(exist = false)
    private String deviceCode;
    @ApiModelProperty(value = "支持模块")
    @TableField(exist = false)
    private String procudtModel;
    @ApiModelProperty(value = "试用结束日期")
    @TableField(exist = false)
    private String trialEndDate;

    /**
     * Maps licType to its trial or official label; any other value, including null, returns null,
     * and calling equals on the constant keeps a null licType from throwing.
     */
    public String buildLicTypeDesc() {
        if (TYPE_TRIAL.equals(licType)) {
            return "试用";
        } else if (TYPE_OFFICIAL.equals(licType)) {
            return "正式";
        }
        return null;
    }
}
