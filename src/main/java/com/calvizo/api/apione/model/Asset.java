/*
 * Holds one asset variable mapped to the t_rpa_asset table: its name, value, type, description,
 * robot number and alias, two flag strings, and owning department. orgName is marked
 * TableField(exist = false), so MyBatis-Plus table operations neither read nor write it. The class
 * also declares length limits of 100 for password values and 4096 for text values, which it does
 * not check itself. The accessors store and return values unchanged.
 */
package com.calvizo.api.apione.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * <p>
 * 变量信息
 * </p>
 */
@ApiModel(value = "变量信息")
@TableName(value = "t_rpa_asset")
public class Asset extends ISearchEntity {

    /**
     * assetType value that marks a password asset. Its description names text as the other type,
     * which has no constant here.
     */
    public static final String ASSET_TYPE_PASSWD = "passwd";
    /**
     * Fixed version for Java serialization, so serialized Assets stay readable as long as this
     * number is unchanged.
     */
    private static final long serialVersionUID = 1L;

	/**
     * 变量名称
     */
    @ApiModelProperty(value = "变量名称")
	private String assetName;

    /**
     * 变量值
     */
    @ApiModelProperty(value = "变量值")
    private String assetValue;

    /**
     * 变量类型text：文本passwd：密码
     */
    @ApiModelProperty(value = "变量类型text：文本passwd：密码")
    private String assetType;

    /**
     * 变量描述
     */
    @ApiModelProperty(value = "变量描述")
    private String assetDesc;

    /**
     * 机器人编号
     */
    @ApiModelProperty(value = "机器人编号")
    private String robotsNo;

	/**
	 * 机器人别名
	 */
	@ApiModelProperty(value = "机器人别名")
	private String agentAlias;

    /**
     * 客户端可修改
     */
    @ApiModelProperty(value = "客户端可修改")
    private String isClientEdit;

    /**
     * 是否python表达式
     */
    @ApiModelProperty(value = "是否python表达式")
    private String isPythonExpr;


	/**
	 * 所属部门编号
	 */
	@ApiModelProperty(value = "所属部门编号")
	private String orgCode;

	/**
	 * 所属部门名称
	 */
	@ApiModelProperty(value = "所属部门名称")
	@TableField(exist = false)
	private String orgName;

	/**
	 * No-argument constructor, so frameworks can create an empty instance and fill it through the
	 * setters.
	 */
	public Asset() {
		super();
	}

	/**
	 * 密码类型文本长度限制
	 */
	public static final Long LIMIT_PWD_SIZE = 100L;

	/**
	 * 文本类型最大长度限制
	 */
	public static final Long LIMIT_TEXT_SIZE = 4096L;





	/**
	 * 变量名称
	 *
	 * @return
	 */
	public String getAssetName() {
		return assetName;
	}

	/**
	 *变量名称
	 *
	 * @param assetName
	 */
	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}

	/**
	 *变量值
	 *
	 * @return
	 */
	public String getAssetValue() {
		// Returned exactly as stored, including for password assets. No masking or length check
		// happens here.
		return assetValue;
	}

	/**
	 *变量值
	 *
	 * @param assetValue
	 */
	public void setAssetValue(String assetValue) {
		this.assetValue = assetValue;
	}

	/**
	 *变量类型text：文本passwd：密码
	 *
	 * @return
	 */
	public String getAssetType() {
		return assetType;
	}

	/**
	 *变量类型text：文本passwd：密码
	 *
	 * @param assetType
	 */
	public void setAssetType(String assetType) {
		this.assetType = assetType;
	}

	/**
	 *变量描述
	 *
	 * @return
	 */
	public String getAssetDesc() {
		return assetDesc;
	}

	/**
	 *变量描述
	 *
	 * @param assetDesc
	 */
	public void setAssetDesc(String assetDesc) {
		this.assetDesc = assetDesc;
	}

	/**
	 *机器人编号
	 *
	 * @return
	 */
	public String getRobotsNo() {
		return robotsNo;
	}

	/**
	 *机器人编号
	 *
	 * @param robotsNo
	 */
	public void setRobotsNo(String robotsNo) {
		this.robotsNo = robotsNo;
	}

	public String getAgentAlias() {
		return agentAlias;
	}

	public void setAgentAlias(String agentAlias) {
		this.agentAlias = agentAlias;
	}

	/**
	 *客户端可修改
	 *
	 * @return
	 */
	public String getIsClientEdit() {
		// A flag kept as a String rather than a Boolean, and this class does not fix which strings
		// count as yes.
		return isClientEdit;
	}

	/**
	 *客户端可修改
	 *
	 * @param isClientEdit
	 */
	public void setIsClientEdit(String isClientEdit) {
		this.isClientEdit = isClientEdit;
	}

	/**
	 *是否python表达式
	 *
	 * @return
	 */
	public String getIsPythonExpr() {
		return isPythonExpr;
	}

	/**
	 *是否python表达式
	 *
	 * @param isPythonExpr
	 */
	public void setIsPythonExpr(String isPythonExpr) {
		this.isPythonExpr = isPythonExpr;
	}

	/**
	 *所属部门编号
	 *
	 * @return
	 */
	public String getOrgCode() {
		return orgCode;
	}

	/**
	 *所属部门编号
	 *
	 * @param orgCode
	 */
	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}

	/**
	 * Stays null after a MyBatis-Plus table read because the field has no column. It holds a value
	 * only where code sets one.
	 */
	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}
}
