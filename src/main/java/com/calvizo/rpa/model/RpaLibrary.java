/*
 * Describes a component library stored in t_rpa_library: its code, name, file, version, byte size,
 * publish time, owner, department, enable state and method count. It also records the studio
 * version, series and operating system the library targets. Fields marked @TableField(exist =
 * false) are not columns: department name and id, user name and the RpaIlibVo list. MyBatis-Plus
 * leaves these out of its generated SQL, so they hold values only when code or a custom query sets
 * them. The three string constants spell the column names of studioVer, clientSeries and
 * operatingSystem as text.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.calvizo.common.base.model.ISearchEntity;
import com.calvizo.rpa.model.vo.RpaIlibVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;
import java.util.List;

/**
 * @describe   机器人组件实体类
 */
@ApiModel("机器人lib库信息")
@TableName("t_rpa_library")
public class RpaLibrary extends ISearchEntity {

	/**
	 * Java checks this value on deserialization; changing it breaks reading of earlier serialized
	 * instances.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * CLIENT_SERIES, STUDIO_VER and OPERATING_SYSTEM match the column names that the default
	 * MyBatis-Plus camel-to-snake mapping gives clientSeries, studioVer and operatingSystem. The
	 * first two are upper case and OPERATING_SYSTEM is lower case, so any code comparing them as
	 * strings must handle case itself.
	 */
	public static final String CLIENT_SERIES = "CLIENT_SERIES";
	public static final String STUDIO_VER = "STUDIO_VER";
	/**
	 * 0:Windows、1:Linux
	 */
	public static final String OPERATING_SYSTEM = "operating_system";

	/**
	 * 组件编号，设计器生成
	 */
	@ApiModelProperty("组件编号，设计器生成")
	private String libCode;
	/**
	 * 组件名称
	 */
	@ApiModelProperty("组件名称")
	private String libName;
	/**
	 * 组件文件
	 */
	@ApiModelProperty("组件文件")
	private String libFile;
	/**
	 * 组件版本
	 */
	@ApiModelProperty("组件版本")
	private String libVer;
	/**
	 * 组件文件大小，字节
	 */
	@ApiModelProperty("组件文件大小，字节")
	private Long libSize;
	/**
	 * 上传时间
	 */
	@ApiModelProperty("上传时间")
	@JsonFormat(pattern ="yyyy-MM-dd HH:mm:ss" , timezone="GMT+8")
	private Timestamp publishTime;
	/**
	 * 创建人ID
	 */
	@ApiModelProperty("创建人ID")
	private Long userId;
	/**
	 * 部门编号
	 */
	@ApiModelProperty("部门编号")
	private String orgCode;
	/**
	 * 库状态 disable:禁用 enable:启用
	 */
	@ApiModelProperty("库状态 disable:禁用 enable:启用")
	private String status;
	/**
	 * 描述信息
	 */
	@ApiModelProperty("描述信息")
	private String libDesc;
	/**
	 * 方法数量
	 */
	@ApiModelProperty("方法数量")
	private Integer libNum;
	

	
	/**
	 * 部门名称
	 */
	@ApiModelProperty("部门名称")
	@TableField(exist = false)
	private String orgName;
	
	/**
	 * 部门id
	 */
	@ApiModelProperty("部门id")
	@TableField(exist = false)
	private Long orgId;
	/**
	 * 用户
	 */
	@ApiModelProperty("用户")
	@TableField(exist=false)
	private String userName;
	
	/**
	 * 组件设计器修改时间
	 */
	@ApiModelProperty("组件设计器修改时间")
	private String proChange;

	/**
	 * Not a column, so generated queries leave it null; it holds RpaIlibVo entries only when they
	 * are set explicitly.
	 */
	@ApiModelProperty("组件相关信息")
	@TableField(exist=false)
	private List<RpaIlibVo> rpaIlibVoList;

	/**
	 * 设计器版本
	 */
	@ApiModelProperty("设计器版本")
	private String studioVer;
	/**
	 * 设计器版本系列标识
	 */
	@ApiModelProperty("设计器版本系列标识")
	private String clientSeries;
	/**
	 * 系统环境:0:Windows、1:Linux
	 */
	@ApiModelProperty("系统环境:0:Windows、1:Linux")
	private Integer operatingSystem;

	/**
	 * Boxed Integer, so null means no system was recorded, and unboxing it to int would throw
	 * NullPointerException.
	 */
	public Integer getOperatingSystem() {
		return operatingSystem;
	}

	public void setOperatingSystem(Integer operatingSystem) {
		this.operatingSystem = operatingSystem;
	}

	public String getProChange() {
		return proChange;
	}

	public void setProChange(String proChange) {
		this.proChange = proChange;
	}

	public List<RpaIlibVo> getRpaIlibVoList() {
		return rpaIlibVoList;
	}

	public void setRpaIlibVoList(List<RpaIlibVo> rpaIlibVoList) {
		this.rpaIlibVoList = rpaIlibVoList;
	}

	/**
	 * libNum is stored as given; nothing here counts the entries in rpaIlibVoList, so the two can
	 * disagree.
	 */
	public Integer getLibNum() {
		return libNum;
	}

	public void setLibNum(Integer libNum) {
		this.libNum = libNum;
	}

	public String getLibCode() {
		return libCode;
	}

	public void setLibCode(String libCode) {
		this.libCode = libCode;
	}

	public String getLibName() {
		return libName;
	}

	public void setLibName(String libName) {
		this.libName = libName;
	}

	public String getLibFile() {
		return libFile;
	}

	public void setLibFile(String libFile) {
		this.libFile = libFile;
	}

	public String getLibVer() {
		return libVer;
	}

	public void setLibVer(String libVer) {
		this.libVer = libVer;
	}

	/**
	 * Size in bytes as a Long; null when unset, so arithmetic that unboxes it must check first.
	 */
	public Long getLibSize() {
		return libSize;
	}

	public void setLibSize(Long libSize) {
		this.libSize = libSize;
	}

	public Timestamp getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(Timestamp publishTime) {
		this.publishTime = publishTime;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getOrgCode() {
		return orgCode;
	}

	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}

	/**
	 * Returns the status string exactly as stored; no setter or getter here limits it to
	 * particular values.
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getLibDesc() {
		return libDesc;
	}

	public void setLibDesc(String libDesc) {
		this.libDesc = libDesc;
	}

	/**
	 * Like orgId and userName, this is absent from MyBatis-Plus generated SQL, so it is set only
	 * by code or a custom query that fills it.
	 */
	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}


	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getStudioVer() {
		return studioVer;
	}

	public void setStudioVer(String studioVer) {
		this.studioVer = studioVer;
	}

	public String getClientSeries() {
		return clientSeries;
	}

	public void setClientSeries(String clientSeries) {
		this.clientSeries = clientSeries;
	}
	
	
	
	
}
