/*
 * MyBatis-Plus entity for robots and other terminals. The stored columns come first, then fields
 * marked exist = false that are filled for display, then helpers used by the job queue code.
 * getExtendAgentNo wraps agentNo in hyphens, the form JobQueueProducer matches against
 * execRobotsNo and the one ScenesAgentProcProducer keys on. whetherScenesAgent and
 * buildRealAgentNo are static, so they work on raw numbers without an entity.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 机器人表（机器人、场景机器人、助手、设计器）
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(value = "机器人表")
@TableName("t_cda_agent")
public class CdaAgent extends ISearchEntity {

    private static final long serialVersionUID = 5570670624988757442L;

    /**场景机器人终端编号前缀：SCENES_<机器码>*/
    public static final String SCENES_PREFIX = "SCENES_";
    /**不唯一标志符的拼接*/
    public static final String UNIQUE_FLG_SPLIT = "@";

    /**
     * The raw number that getExtendAgentNo wraps; for scenes robots it begins with SCENES_.
     */
    @ApiModelProperty(value = "机器人终端编号")
    private String agentNo;
    @ApiModelProperty(value = "机器码")
    private String agentDcode;
    @ApiModelProperty(value = "uncode")
    private String agentUncode;
    @ApiModelProperty(value = "终端IP")
    private String agentIp;
    @ApiModelProperty(value = "是否管理者绑定")
    private Boolean isManager;
    @ApiModelProperty(value = "终端类型:robot 机器人;scenes 场景机器人;assistant 助手;studio 设计器")
    private String agentType;
    @ApiModelProperty(value = "终端别名")
    private String agentAlias;
    /**
     * canRun also accepts this robot when -userName- appears in a job's execRobotsNo.
     */
    @ApiModelProperty(value = "终端系统登录用户名")
    private String userName;
    @ApiModelProperty(value = "终端系统域名")
    private String userDomain;
    @ApiModelProperty(value = "机器人名称")
    private String agentName;
    /**
     * canRun matches -deptall- jobs when this code begins with the job's org code. A null value
     * shuts the robot out of such jobs.
     */
    @ApiModelProperty(value = "部门编码")
    private String orgCode;
    @ApiModelProperty(value = "当前部门名称")
    private String curOrgName;
    @ApiModelProperty(value = "RPA系统用户名 登录机器人的RPA账号")
    private String rpaUserName;
    @ApiModelProperty(value = "终端操作系统")
    private String agentOs;
    @ApiModelProperty(value = "终端机器人版本")
    private String agentVersion;
    @ApiModelProperty(value = "桌面类型")
    private String desktopType;
    @ApiModelProperty(value = "上次心跳时刻")
    private String lastHeartTime;
    @ApiModelProperty(value = "描述信息")
    private String description;
    @ApiModelProperty(value = "下次动作（nothing,stop,start,restart,uninstall,upgrade）")
    private String nextAction;
    @ApiModelProperty(value = "机器人状态（free、running、offline、unbound）")
    private String dataStatus;
    @ApiModelProperty(value = "机器人启停状态（0启动1停用）")
    private Integer status;
    @ApiModelProperty(value = "RDP端口")
    private Integer rdpPort;
    @ApiModelProperty(value = "通信token")
    private String commToken;
    @ApiModelProperty(value = "许可编号")
    private String licSn;
    @ApiModelProperty(value = "许可状态")
    private Integer licStatus;
    @ApiModelProperty(value = "上传登录时间")
    private Timestamp lastLoginTime;
    @ApiModelProperty(value = "终端类型标识")
    private String clientSeries;
    /**
     * popJob uses this value to choose the queue key, and reads null there as 0.
     */
    @ApiModelProperty(value = "系统环境:0:Windows、1:Linux")
    private Integer operatingSystem;
    @ApiModelProperty(value = "身份")
    private Long identity;
    @ApiModelProperty(value = "桌面状态：已连接、未连接、连接失败、未绑定管家")
    private String winStatus;
    @ApiModelProperty(value = "是否绑定管家，true/false")
    private Boolean underManagerment;
    @ApiModelProperty(value = "管家连接终端的IP")
    private String connIp;
    @ApiModelProperty(value = "桌面登录密码（加密）")
    private String clietnPwd;
    @ApiModelProperty(value = "桌面分辨率")
    private String clientResolution;
    @ApiModelProperty(value = "是否自动登录桌面")
    private Boolean autoLogin;

    /**
     * The fields from here down are not table columns, so MyBatis-Plus leaves them out of inserts,
     * updates and result mapping.
     */
    @TableField(exist = false)
    @ApiModelProperty(value = "部门Id")
    private Long orgId;
    @TableField(exist = false)
    @ApiModelProperty(value = "部门名称")
    private String orgName;
    @TableField(exist = false)
    @ApiModelProperty(value = "license到期日期")
    private Date licDateExpiry;
    @TableField(exist = false)
    @ApiModelProperty(value = "是否修改桌面密码")
    private Boolean updatePassword;
    @TableField(exist = false)
    @ApiModelProperty(value = "场景机器人是否已绑定流程")
    private Boolean bindProc;
    @TableField(exist = false)
    @ApiModelProperty(value = "版本提示")
    private Integer verTips;
    @TableField(exist = false)
    @ApiModelProperty(value = "管家别名")
    private String housekeeperAlias;
    @TableField(exist = false)
    @ApiModelProperty(value = "管家列表")
    private List<Map<String, Object>> houseKeeperList;
    @TableField(exist = false)
    @ApiModelProperty(value = "场景机器人绑定的流程")
    private Map<String, Object> senesAgentProc;
    @TableField(exist = false)
    @ApiModelProperty(value = "升级任务用的终端编号 agentNo::agentType::agentUncode")
    private String upkgAgentNo;

    /**
     * 作业、队列中使用的终端编号：-agentNo-
     */
    public String getExtendAgentNo() {
        // A null agentNo gives "-null-". execRobotsNo items and scenes binding keys must use this
        // exact form to match.
        return "-" + agentNo + "-";
    }

    /**
     * 是否场景机器人：终端编号（可带 - 包裹）以 SCENES_ 开头
     */
    public static boolean whetherScenesAgent(Object agentNo) {
        // Null means not a scenes robot. Only one leading hyphen is dropped, so both SCENES_X and
        // -SCENES_X- count.
        if (agentNo == null) {
            return false;
        }
        String no = agentNo.toString();
        if (no.startsWith("-")) {
            no = no.substring(1);
        }
        return no.startsWith(SCENES_PREFIX);
    }

    /**
     * 非企业版终端同一机器可被多个系统账号登录，真实编号为 agentNo@userName
     */
    public static String buildRealAgentNo(String agentOs, String userName, String agentNo) {
        // Returns agentNo unchanged when it or userName is missing, or when it already contains @,
        // so a second call never appends again. A1 with user u1 gives A1@u1, and A1@u1 stays
        // A1@u1.
        if (agentNo == null || userName == null || userName.isEmpty() || agentNo.contains(UNIQUE_FLG_SPLIT)) {
            return agentNo;
        }
        return agentNo + UNIQUE_FLG_SPLIT + userName;
    }
}
