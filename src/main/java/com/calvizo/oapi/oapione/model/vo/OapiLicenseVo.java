/*
 * Carries one license record: its serial, import time, type, designer and robot seat totals and
 * consumption, validity dates, status code and the machine code it is bound to. It extends
 * ISearchEntityVo and exposes its fields through plain getter and setter pairs with Swagger
 * descriptions for the API docs.
 */
package com.calvizo.oapi.oapione.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

import java.sql.Date;
import java.sql.Timestamp;

public class OapiLicenseVo extends ISearchEntityVo {
    @ApiModelProperty("许可编号")
    private String licSn;
    @ApiModelProperty("导入时间")
    private Timestamp licTime;
    /**
     * Plain String with no check here; the trial and official values in the annotation are a
     * convention that callers must enforce themselves.
     */
    @ApiModelProperty("许可类型（trial试用，official正式）")
    private String licType;
    /**
     * Kept as a String rather than a Boolean, so callers compare text values instead of testing a
     * flag.
     */
    @ApiModelProperty("是否包含平台许可")
    private String isIncludePlatform;
    /**
     * Seat counts are Integer wrappers, so null means unknown rather than zero and must be checked
     * before unboxing. Remaining capacity is not derived here; a caller subtracting usedStudios 3
     * from totalStudios 5 gets 2 free designer seats.
     */
    @ApiModelProperty("设计器许可数")
    private Integer totalStudios;
    @ApiModelProperty("机器人许可数")
    private Integer totalRobots;
    @ApiModelProperty("前台机器人许可总数")
    private Integer totalAssistants;
    @ApiModelProperty("已消耗设计器数")
    private Integer usedStudios;
    @ApiModelProperty("已消耗机器人数")
    private Integer usedRobots;
    @ApiModelProperty("已消耗前台机器人数")
    private Integer usedAssistants;
    /**
     * managerRobots and personalRobots are separate counts, and this class enforces no relation
     * between them and totalRobots.
     */
    @ApiModelProperty("管理者机器人数")
    private Integer managerRobots;
    @ApiModelProperty("个人机器人数")
    private Integer personalRobots;
    /**
     * Start and expiry use java.sql.Date, which maps to an SQL DATE, while licTime and the audit
     * fields use Timestamp and keep the time of day.
     */
    @ApiModelProperty("许可开始时间")
    private Date dateStart;
    @ApiModelProperty("许可有效期")
    private Date dateExpiry;
    @ApiModelProperty("描述信息")
    private String description;
    /**
     * Numeric status code whose meanings are given only in the annotation text; this class does no
     * lookup or validation of the value.
     */
    @ApiModelProperty("许可状态:0 有效;1 无效;2 机器码错误;3 已过期;3 未生效")
    private Integer status;
    /**
     * Machine code of the host the license sits on, held as an opaque String.
     */
    @ApiModelProperty("所在机器机器码")
    private String bindDcode;
    /**
     * createTime and modifyTime are protected, unlike the private fields above, so subclasses and
     * classes in this package can reach them without the accessors.
     */
    @ApiModelProperty("创建时间")
    protected Timestamp createTime;
    @ApiModelProperty("修改时间")
    protected Timestamp modifyTime;

    public String getLicSn() {
        return licSn;
    }

    public void setLicSn(String licSn) {
        this.licSn = licSn;
    }

    public Timestamp getLicTime() {
        return licTime;
    }

    public void setLicTime(Timestamp licTime) {
        this.licTime = licTime;
    }

    public String getLicType() {
        return licType;
    }

    public void setLicType(String licType) {
        this.licType = licType;
    }

    public String getIsIncludePlatform() {
        return isIncludePlatform;
    }

    public void setIsIncludePlatform(String isIncludePlatform) {
        this.isIncludePlatform = isIncludePlatform;
    }

    public Integer getTotalStudios() {
        return totalStudios;
    }

    public void setTotalStudios(Integer totalStudios) {
        this.totalStudios = totalStudios;
    }

    public Integer getTotalRobots() {
        return totalRobots;
    }

    public void setTotalRobots(Integer totalRobots) {
        this.totalRobots = totalRobots;
    }

    public Integer getUsedStudios() {
        return usedStudios;
    }

    public void setUsedStudios(Integer usedStudios) {
        this.usedStudios = usedStudios;
    }

    public Integer getUsedRobots() {
        return usedRobots;
    }

    public void setUsedRobots(Integer usedRobots) {
        this.usedRobots = usedRobots;
    }

    public Integer getManagerRobots() {
        return managerRobots;
    }

    public void setManagerRobots(Integer managerRobots) {
        this.managerRobots = managerRobots;
    }

    public Integer getPersonalRobots() {
        return personalRobots;
    }

    public void setPersonalRobots(Integer personalRobots) {
        this.personalRobots = personalRobots;
    }

    public Date getDateStart() {
        return dateStart;
    }

    public void setDateStart(Date dateStart) {
        this.dateStart = dateStart;
    }

    public Date getDateExpiry() {
        return dateExpiry;
    }

    public void setDateExpiry(Date dateExpiry) {
        this.dateExpiry = dateExpiry;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getBindDcode() {
        return bindDcode;
    }

    public void setBindDcode(String bindDcode) {
        this.bindDcode = bindDcode;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    public Timestamp getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Timestamp modifyTime) {
        this.modifyTime = modifyTime;
    }
}
