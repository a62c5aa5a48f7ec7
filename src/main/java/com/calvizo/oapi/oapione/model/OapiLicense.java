/*
 * Represents one license row in t_license, plus display-only figures marked @TableField(exist =
 * false) that MyBatis-Plus leaves out when it reads or writes the table. The stored fields hold
 * the license text and type, the platform kind, seat totals and used counts, the validity dates, a
 * numeric status code and the bound machine code. The other fields hold summary counts, the
 * earliest and latest expiry, and applicant or customer details, which a caller fills in for
 * responses. Constants give the accepted string values, the numeric and text status forms, and
 * upper-case column names. Apart from buildLicTypeDesc, members only store and return values, so
 * the order of calls does not matter.
 */
package com.calvizo.oapi.oapione.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.calvizo.common.base.model.OapiEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 许可证信息实体
 *
 *
 */
@TableName("t_license")
@ApiModel(value = "许可信息")
public class OapiLicense extends OapiEntity {
	
	private static final long serialVersionUID = -779766607152858699L;

	/**
	 * isIncludePlatform is a String column rather than a Boolean, so code must compare it with
	 * equals against these exact lower-case words.
	 */
	public static final String INCLUDE_PLAT_TRUE = "yes";
	public static final String INCLUDE_PLAT_FALSE = "no";
	public static final String LICENSE_TMP_FILE_NAME = "tmpLic.properties";
	public static final String DCODE_SPLIT = ",";
	// 有效
	public static final Integer LIC_STATUS_VALID = 0;
	// 无效
	public static final Integer LIC_STATUS_INVALID = 1;
	/**
	 * More codes for status beside valid and invalid. status is an Integer that may be null, so
	 * check it as LIC_STATUS_VALID.equals(status), which returns false for null instead of
	 * throwing.
	 */
	public static final Integer LIC_STATUS_DCODE_ERR = 2;
	public static final Integer LIC_STATUS_TRIAL_ERR = 3;
	public static final Integer LIC_STATUS_NOT_EFFECTIVE = 4;
	// factory
	public static final String PLATFORM_TYPE_FACTORY = "factory";
	// common
	public static final String PLATFORM_TYPE_COMMON = "common";
    public static final String PLATFORM_TYPE = "platformType";
	
	// 类型:试用
	public static final String TYPE_TRIAL = "trial";
	// 类型:正式
	public static final String TYPE_OFFICIAL = "official";

	/**
	 * Upper-case snake-case forms of the licSn, status, dateStart and dateExpiry properties,
	 * matching the column names that MyBatis-Plus's default camel-case-to-underscore mapping would
	 * derive. The next three constants follow the same pattern.
	 */
	public static final String LIC_SN = "LIC_SN";

	public static final String STATUS = "STATUS";

	public static final String DATE_START = "DATE_START";

	public static final String DATE_EXPIRY = "DATE_EXPIRY";

	/**
	 * Text forms of license state. They include an about-to-expire state that has no LIC_STATUS_*
	 * numeric counterpart, while notEffective pairs by name with LIC_STATUS_NOT_EFFECTIVE.
	 */
	public static final String STATUS_VALID_STR = "valid";
	public static final String STATUS_INVALID_STR = "invalid";
	public static final String STATUS_ATE_STR = "aboutToExpire";
	public static final String STATUS_NOT_EFFECTIVE = "notEffective";

	@ApiModelProperty(value = "许可编号")
	private String licSn;
	@ApiModelProperty(value = "许可内容")
	private String licText;
	/**
	 * Jackson writes licTime with the time to the second, while the date fields below keep only
	 * the day. All of them use GMT+8, so the JSON text does not depend on the server's default
	 * time zone.
	 */
	@ApiModelProperty(value = "导入时间")
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss",timezone = "GMT+8")
	private Timestamp licTime;
	/**
	 * The Swagger text is built from TYPE_TRIAL and TYPE_OFFICIAL, so changing a constant changes
	 * the documented values too; buildLicTypeDesc compares licType against the same constants.
	 */
	@ApiModelProperty(value = "许可类型（"+TYPE_TRIAL+"试用，"+TYPE_OFFICIAL+"正式）")
	private String licType;
	@ApiModelProperty(value = "平台类型:"+PLATFORM_TYPE_FACTORY+"(旗舰)、"+PLATFORM_TYPE_COMMON+"（专业）")
	private String platformType;
	/**
	 * Expected to hold INCLUDE_PLAT_TRUE or INCLUDE_PLAT_FALSE; null or any other string matches
	 * neither.
	 */
	@ApiModelProperty(value = "是否包含平台许可")
	private String isIncludePlatform;// 是否包含平台许可
	/**
	 * Totals and used counts are separate Integer fields and neither is derived from the other. A
	 * remaining count must be worked out by the caller, e.g. totalRobots 10 minus usedRobots 3
	 * gives 7, and the caller must handle null in either one.
	 */
	@ApiModelProperty(value = "设计器许可数")
	private Integer totalStudios;// 设计器许可数
	@ApiModelProperty(value = "机器人许可数")
	private Integer totalRobots;// 机器人许可数
	@ApiModelProperty(value = "前台机器人许可总数")
	private Integer totalAssistants;// 前台机器人许可总数
	@ApiModelProperty(value = "已消耗设计器数")
	private Integer usedStudios;// 已消耗设计器数
	@ApiModelProperty(value = "已消耗机器人数")
	private Integer usedRobots;// 已消耗机器人数
	@ApiModelProperty(value = "已消耗前台机器人数")
	private Integer usedAssistants;// 已消耗前台机器人数
	@ApiModelProperty(value = "管理者机器人数")
	private Integer managerRobots;// 管理者机器人数
	@ApiModelProperty(value = "个人机器人数")
	private Integer personalRobots;// 个人机器人数
	@ApiModelProperty(value = "许可开始时间")
	@JsonFormat(pattern = "yyyy-MM-dd",timezone = "GMT+8")
	private Date dateStart;
	@ApiModelProperty(value = "许可有效期")
	@JsonFormat(pattern = "yyyy-MM-dd",timezone = "GMT+8")
	private Date dateExpiry;
	@ApiModelProperty(value = "描述信息")
	private String description;
	/**
	 * Holds one of the LIC_STATUS_* codes as given. The setters for dateStart and dateExpiry only
	 * assign, so changing those dates does not recompute this code.
	 */
	@ApiModelProperty(value = "许可状态:0 有效;1 无效;2 机器码错误;3 已过期")
	private Integer status;
	@ApiModelProperty(value = "所在机器机器码")
	private String bindDcode;

	/**
	 * Every field from here down is marked exist = false, so MyBatis-Plus leaves it out of
	 * inserts, updates and selects on t_license. It keeps its default until code sets it.
	 */
	@ApiModelProperty(value = "最早到期时间")
	@TableField(exist = false)
	@JsonFormat(pattern = "yyyy-MM-dd",timezone = "GMT+8")
	private Date firstExpiryDate;
	@ApiModelProperty(value = "最迟到期时间")
	@TableField(exist = false)
	@JsonFormat(pattern = "yyyy-MM-dd",timezone = "GMT+8")
	private Date lastExpiryDate;
	@ApiModelProperty(value = "总的许可数量")
	@TableField(exist = false)
	private Integer licenseNums;
	@ApiModelProperty(value = "有效许可数量")
	@TableField(exist = false)
	private Integer validNums;
	@ApiModelProperty(value = "无效许可数量")
	@TableField(exist = false)
	private Integer invalidNums;
	@ApiModelProperty(value = "未生效许可数量")
	@TableField(exist = false)
	private Integer notEffectiveNums;
	@ApiModelProperty(value = "申请时间")
	@TableField(exist = false)
	private String applyTime;// 申请时间
	@ApiModelProperty(value = "申请人")
	@TableField(exist = false)
	private String applyUser;// 申请人
	@ApiModelProperty(value = "代理商")
	@TableField(exist = false)
	private String custAgentName;// 代理商
	@ApiModelProperty(value = "客户名称")
	@TableField(exist = false)
	private String custName;// 客户名称
	@ApiModelProperty(value = "机器码")
	@TableField(exist = false)
	private String deviceCode;// 机器码
	@ApiModelProperty(value = "支持模块")
	@TableField(exist = false)
	private String procudtModel;// 支持模块
	@ApiModelProperty(value = "试用结束日期")
	@TableField(exist = false)
	private String trialEndDate;// 试用结束日期
	@ApiModelProperty(value = "即将过期")
	@TableField(exist = false)
	private Integer aboutToExpireNums;
	/**
	 * Defaults to false rather than null, so a serialized entity reports false when nothing has
	 * flagged it.
	 */
	@ApiModelProperty(value = "即将过期")
	@TableField(exist = false)
	private Boolean aboutToExpire = false;
	/**
	 * A primitive boolean, so it starts as false and can never be null, unlike the Boolean
	 * aboutToExpire.
	 */
	@ApiModelProperty(value = "是否是集群")
	@TableField(exist = false)
	private boolean isCluster;
	@ApiModelProperty(value = "缓存最后更新时间")
	@TableField(exist = false)
	private String lastUpdateTime;
	@ApiModelProperty(value = "客户名称集合")
	@TableField(exist = false)
	private List<String> custNameList;
	
	
	public Integer getAboutToExpireNums() {
		return aboutToExpireNums;
	}
	public void setAboutToExpireNums(Integer aboutToExpireNums) {
		this.aboutToExpireNums = aboutToExpireNums;
	}
	public Boolean getAboutToExpire() {
		return aboutToExpire;
	}
	public void setAboutToExpire(Boolean aboutToExpire) {
		this.aboutToExpire = aboutToExpire;
	}
	/**
	 * Named getIsCluster/setIsCluster so that bean-based tools such as Jackson see the property as
	 * isCluster; a primitive isCluster() getter would expose it as cluster instead.
	 */
	public boolean getIsCluster() {
		return isCluster;
	}
	public void setIsCluster(boolean isCluster) {
		this.isCluster = isCluster;
	}
	/**
	 * Maps licType to a Chinese label by exact, case-sensitive comparison: "trial" gives 试用 and
	 * "official" gives 正式. Null, blank text such as "  ", or any other value such as "Trial" gives
	 * null. Because the name has no get prefix, Jackson does not treat it as a getter and leaves
	 * the label out of serialized output.
	 */
	public String buildLicTypeDesc() {
        if (StringUtils.isBlank(licType)) {
            return null;
        }
        if (TYPE_TRIAL.equals(licType)) {
            return "试用";
        } else if (TYPE_OFFICIAL.equals(licType)) {
            return "正式";
        }
        return null;
    }

	public String getLicSn() {
		return licSn;
	}

	public void setLicSn(String licSn) {
		this.licSn = licSn;
	}

	public String getBindDcode() {
		return bindDcode;
	}

	public void setBindDcode(String bindDcode) {
		this.bindDcode = bindDcode;
	}
	public String getLicText() {
		return licText;
	}

	public void setLicText(String licText) {
		this.licText = licText;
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

	public Date getFirstExpiryDate() {
		return firstExpiryDate;
	}

	public void setFirstExpiryDate(Date firstExpiryDate) {
		this.firstExpiryDate = firstExpiryDate;
	}

	public Date getLastExpiryDate() {
		return lastExpiryDate;
	}

	public void setLastExpiryDate(Date lastExpiryDate) {
		this.lastExpiryDate = lastExpiryDate;
	}

	public Integer getLicenseNums() {
		return licenseNums;
	}

	public void setLicenseNums(Integer licenseNums) {
		this.licenseNums = licenseNums;
	}

	public Integer getValidNums() {
		return validNums;
	}

	public void setValidNums(Integer validNums) {
		this.validNums = validNums;
	}

	public Integer getInvalidNums() {
		return invalidNums;
	}

	public void setInvalidNums(Integer invalidNums) {
		this.invalidNums = invalidNums;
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

	public String getApplyTime() {
		return applyTime;
	}

	public void setApplyTime(String applyTime) {
		this.applyTime = applyTime;
	}

	public String getApplyUser() {
		return applyUser;
	}

	public void setApplyUser(String applyUser) {
		this.applyUser = applyUser;
	}

	public String getCustAgentName() {
		return custAgentName;
	}

	public void setCustAgentName(String custAgentName) {
		this.custAgentName = custAgentName;
	}

	public String getCustName() {
		return custName;
	}

	public void setCustName(String custName) {
		this.custName = custName;
	}

	public String getDeviceCode() {
		return deviceCode;
	}

	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}

	public String getProcudtModel() {
		return procudtModel;
	}

	public void setProcudtModel(String procudtModel) {
		this.procudtModel = procudtModel;
	}

	public String getTrialEndDate() {
		return trialEndDate;
	}

	public void setTrialEndDate(String trialEndDate) {
		this.trialEndDate = trialEndDate;
	}

	public Integer getTotalAssistants() {
		return totalAssistants;
	}

	public void setTotalAssistants(Integer totalAssistants) {
		this.totalAssistants = totalAssistants;
	}

	public Integer getUsedAssistants() {
		return usedAssistants;
	}

	public void setUsedAssistants(Integer usedAssistants) {
		this.usedAssistants = usedAssistants;
	}

	public String getPlatformType() {
		return platformType;
	}

	public void setPlatformType(String platformType) {
		this.platformType = platformType;
	}

	public String getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public Integer getNotEffectiveNums() {
		return notEffectiveNums;
	}

	public void setNotEffectiveNums(Integer notEffectiveNums) {
		this.notEffectiveNums = notEffectiveNums;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes made through the returned list show
	 * up in this entity.
	 */
	public List<String> getCustNameList() {
		return custNameList;
	}

	public void setCustNameList(List<String> custNameList) {
		this.custNameList = custNameList;
	}
	
}
