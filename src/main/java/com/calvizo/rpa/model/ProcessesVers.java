/*
 * Describes one version of an RPA process as a MyBatis-Plus entity on table t_rpa_process_vers,
 * and also serves as the JSON and Swagger shape handed to clients. Fields with no annotation, or
 * with only @ApiModelProperty, are persisted columns. Every field marked @TableField(exist =
 * false) is left out of the SQL that MyBatis-Plus generates, so it holds null (or its initial
 * value) until a custom query or a caller sets it. Timestamps are serialised by Jackson as
 * "yyyy-MM-dd HH:mm:ss" in GMT+8. The class only holds state and accessors;
 * ProcessesVersDel.buildFromVer reads it to build a deletion record.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;
import java.util.List;

@TableName(value = "t_rpa_process_vers")
@ApiModel(value = "机器人流程版本表")
public class ProcessesVers extends ISearchEntity {

    /**
     * Fixed serialization id, so serialised instances stay readable after fields are added or
     * reordered.
     */
    private static final long serialVersionUID = -8051878656663619734L;

    /**
     * Upper-case strings matching the snake-case spelling of fields, e.g. verExplain and
     * VER_EXPLAIN, procVer and PROC_VER; renaming a field or its column means updating the
     * matching constant as well.
     */
    public static final String VER_EXPLAIN = "VER_EXPLAIN";
    /**
     * String codes, not numbers: compare them with equals against stored text, since "0" and "1"
     * would never equal the Integer values 0 and 1.
     */
    public static final String VER_IS_TYPE = "0";
    public static final String VER_IN_TYPE = "1";
    public static final String PROC_CODE = "PROC_CODE";
    public static final String PROC_VER = "PROC_VER";

    /**
     * Pairs with the workStatus field, whose values are the words listed in that field's comment;
     * no check here keeps it to those values.
     */
    public static final String WORK_STATUS = "WORK_STATUS";

    /**
     * Names the column behind statusCtime, the time the work status last changed.
     */
    public static final String STATUS_CTIME = "STATUS_CTIME";

    /**
     * Includes its trailing slash, so appending a file name directly gives a path such as
     * "icon/a.png" with no extra separator needed.
     */
    public final static String ICON_DELIMITER = "icon/";
    /**
     * 流程编号
     */
    @ApiModelProperty("流程编号")
    private String procCode;

    /**
     * 流程文件路径
     */
    @ApiModelProperty("流程文件路径")
    private String procFile;
    /**
     * 流程版本
     */
    @ApiModelProperty("流程版本")
    private String procVer;


    /**
     * Not a column, so a plain selectById or list call returns it as null; only a query that fills
     * it explicitly gives it a value.
     */
    @TableField(exist = false)
    @ApiModelProperty("最近一次流程操作的记录状态")
    private String lastOptType;


    /**
     * 大小
     */
    @ApiModelProperty("文件大小")
    private Long fileSize;

    /**
     * 开发者用户名
     */
    @ApiModelProperty("开发者用户名")
    private String developerUser;

    /**
     * 是否活动true/false
     */
    @ApiModelProperty("是否活动true/false")
    private Boolean isActivity;

    /**
     * 版本发布时间
     */
    @ApiModelProperty("版本发布时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss",timezone="GMT+8")
    private Timestamp publishTime;

    /**
     * 流程描述
     */
    @ApiModelProperty("流程描述")
    private String procDesc;
    /**
     * 版本说明
     */
    @ApiModelProperty("版本说明")
    private String verExplain;
    /**
     * 状态（工作流状态） edit编辑中 pre_release待发布 release已发布deleted已删除
     */
    @ApiModelProperty("状态（工作流状态） edit编辑中 pre_release待发布 release已发布deleted已删除")
    private String workStatus;
    /**
     * 状态修改时间
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss",timezone="GMT+8")
    @ApiModelProperty("状态上次修改时间")
    private Timestamp statusCtime;
    /**
     * 运行次数
     */
    @ApiModelProperty("运行次数")
    @TableField(exist = false)
    private Integer runCount;

    /**
     * 异常次数
     */
    @ApiModelProperty("异常次数")
    @TableField(exist = false)
    private Integer errerCount;

    /**
     * 最后运行时间
     */
    @ApiModelProperty("最后运行时间")
    @TableField(exist = false)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss",timezone="GMT+8")
    private Timestamp lastRunTime;

    /**
     * 流程名称
     */
    @ApiModelProperty("流程名称")
    private String procName;

    /**
     * 所有者id
     */
    @ApiModelProperty("所有者id")
    private Long owberUserId;

    /**
     * 所有者名
     */
    @ApiModelProperty("所有者名")
    private String owberUser;

    /**
     * Has no annotations at all, so MyBatis-Plus maps it as an ordinary column and Swagger lists
     * it with no description.
     */
    private String statis;

    /**
     * Non-persisted and separate from the persisted owberUserId; setting one never changes the
     * other.
     */
    @ApiModelProperty("用户id")
    @TableField(exist = false)
    private Long userId;

    /**
     * A single count, while scheduleCount below holds a list; neither is persisted and nothing
     * here keeps the two consistent.
     */
    @ApiModelProperty("调度数")
    @TableField(exist = false)
    private Integer schedule;


    @ApiModelProperty("是否最新")
    @TableField(exist = false)
    private Boolean isNew;

    /**
     * A plain String, not a Map, so any structured content must be encoded as text by whoever sets
     * it.
     */
    @ApiModelProperty("是否最新")
    @TableField(exist = false)
    private String statusMap;

    @ApiModelProperty("设计器修改时间")
    private String proChange;

    @ApiModelProperty("部门编号")
    private String orgCode;

    /**
     * Persisted next to orgCode, so existing rows keep the department name written at save time
     * until they are updated.
     */
    @ApiModelProperty("部门名称")
    private String curOrgName;

    @ApiModelProperty("ipkg下载地址")
    @TableField(exist = false)
    private String ipkgPath;

    /**
     * Initialised to false, so JSON shows false rather than null when nobody sets it; calling the
     * setter with null still makes it null.
     */
    @ApiModelProperty("是否有seq文件")
    @TableField(exist = false)
    private Boolean haveSeqFile = false;

    /**
     * The getter returns this same list object, so a caller that adds to or clears it changes this
     * entity's data.
     */
    @ApiModelProperty("是否有seq文件")
    @TableField(exist = false)
    private List<RpaProcessSchedule> scheduleCount;

    /**
     * clientSeries, studioVer, compliant and operatingSystem describe the client terminal and are
     * never persisted; compliant and operatingSystem are Integer codes whose values this class
     * does not define.
     */
    @TableField(exist = false)
    @ApiModelProperty("终端系列标识")
    private String clientSeries;

    @TableField(exist = false)
    @ApiModelProperty("终端系列版本")
    private String studioVer;

    @TableField(exist = false)
    @ApiModelProperty("兼容模式")
    private Integer compliant;

    @TableField(exist = false)
    @ApiModelProperty("系统版本")
    private Integer operatingSystem;

    /**
     * Non-persisted; the table row identifies its process through procCode, and this id is only
     * present when something sets it.
     */
    @ApiModelProperty("流程ID")
    @TableField(exist = false)
    private Long procId;

    @TableField(exist = false)
    @ApiModelProperty("流程图标")
    private String procIcon;

    public String getProcIcon() {
        return procIcon;
    }

    public void setProcIcon(String procIcon) {
        this.procIcon = procIcon;
    }

    public String getStatis() {
        return statis;
    }

    public void setStatis(String statis) {
        this.statis = statis;
    }

    public Integer getCompliant() {
        return compliant;
    }

    public void setCompliant(Integer compliant) {
        this.compliant = compliant;
    }

    public Integer getOperatingSystem() {
        return operatingSystem;
    }

    public void setOperatingSystem(Integer operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    public List<RpaProcessSchedule> getScheduleCount() {
        return scheduleCount;
    }

    public void setScheduleCount(List<RpaProcessSchedule> scheduleCount) {
        this.scheduleCount = scheduleCount;
    }

    public String getLastOptType() {
        return lastOptType;
    }

    public void setLastOptType(String lastOptType) {
        this.lastOptType = lastOptType;
    }

    public String getProChange() {
        return proChange;
    }

    public void setProChange(String proChange) {
        this.proChange = proChange;
    }

    public String getStatusMap() {
        return statusMap;
    }

    public void setStatusMap(String statusMap) {
        this.statusMap = statusMap;
    }

    /**
     * Jackson derives the JSON property name isNew from this getIsNew getter; the value is a
     * Boolean that may be null, so unboxing it in an if statement without a null check throws
     * NullPointerException.
     */
    public Boolean getIsNew() {
        return isNew;
    }

    public void setIsNew(Boolean isNew) {
        this.isNew = isNew;
    }

    public String getVerExplain() {
        return verExplain;
    }

    public void setVerExplain(String verExplain) {
        this.verExplain = verExplain;
    }

    public String getWorkStatus() {
        return workStatus;
    }

    public void setWorkStatus(String workStatus) {
        this.workStatus = workStatus;
    }

    public String getDeveloperUser() {
        return developerUser;
    }

    public void setDeveloperUser(String developerUser) {
        this.developerUser = developerUser;
    }

    /**
     * Returns the wrapper Boolean, which is null when the column is null; compare with
     * Boolean.TRUE.equals rather than unboxing.
     */
    public Boolean getIsActivity() {
        return isActivity;
    }

    /**
     * The parameter is named activity, so the bare field name on the left refers to the field and
     * no this prefix is needed.
     */
    public void setIsActivity(Boolean activity) {
        isActivity = activity;
    }

    public String getProcCode() {
        return procCode;
    }

    public void setProcCode(String procCode) {
        this.procCode = procCode;
    }

    public String getProcFile() {
        return procFile;
    }

    public void setProcFile(String procFile) {
        this.procFile = procFile;
    }

    public String getProcVer() {
        return procVer;
    }

    public void setProcVer(String procVer) {
        this.procVer = procVer;
    }

    public String getProcDesc() {
        return procDesc;
    }

    public void setProcDesc(String procDesc) {
        this.procDesc = procDesc;
    }

    public Timestamp getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(Timestamp publishTime) {
        this.publishTime = publishTime;
    }

    public Timestamp getStatusCtime() {
        return statusCtime;
    }

    public void setStatusCtime(Timestamp statusCtime) {
        this.statusCtime = statusCtime;
    }

    public String getProcName() {
        return procName;
    }

    public void setProcName(String procName) {
        this.procName = procName;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public Integer getRunCount() {
        return runCount;
    }

    public void setRunCount(Integer runCount) {
        this.runCount = runCount;
    }

    public Integer getErrerCount() {
        return errerCount;
    }

    public void setErrerCount(Integer errerCount) {
        this.errerCount = errerCount;
    }

    public Timestamp getLastRunTime() {
        return lastRunTime;
    }

    public void setLastRunTime(Timestamp lastRunTime) {
        this.lastRunTime = lastRunTime;
    }

    public Long getOwberUserId() {
        return owberUserId;
    }

    public void setOwberUserId(Long owberUserId) {
        this.owberUserId = owberUserId;
    }

    public String getOwberUser() {
        return owberUser;
    }

    public void setOwberUser(String owberUser) {
        this.owberUser = owberUser;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }


    public Integer getSchedule() {
        return schedule;
    }

    public void setSchedule(Integer schedule) {
        this.schedule = schedule;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getCurOrgName() {
        return curOrgName;
    }

    public void setCurOrgName(String curOrgName) {
        this.curOrgName = curOrgName;
    }


    public String getIpkgPath() {
        return ipkgPath;
    }

    public void setIpkgPath(String ipkgPath) {
        this.ipkgPath = ipkgPath;
    }

    /**
     * May still return null if setHaveSeqFile(null) was called, despite the false default.
     */
    public Boolean getHaveSeqFile() {
        return haveSeqFile;
    }

    public void setHaveSeqFile(Boolean haveSeqFile) {
        this.haveSeqFile = haveSeqFile;
    }

    public String getClientSeries() {
        return clientSeries;
    }

    public void setClientSeries(String clientSeries) {
        this.clientSeries = clientSeries;
    }

    public String getStudioVer() {
        return studioVer;
    }

    public void setStudioVer(String studioVer) {
        this.studioVer = studioVer;
    }

    public Long getProcId() {
        return procId;
    }

    public void setProcId(Long procId) {
        this.procId = procId;
    }
}
