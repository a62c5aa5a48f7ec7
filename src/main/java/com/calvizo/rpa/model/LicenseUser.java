/*
 * MyBatis-Plus entity for table t_license_user binding one license number to one user id with a
 * binding type. The constants give the two documented binding types and upper-case underscore
 * names for the three fields.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "用户许可使用信息")
@TableName("t_license_user")
public class LicenseUser extends ISearchEntity {

    private static final long serialVersionUID = 407700859506883933L;

    /**
     * The documented bundType values; setBundType still accepts any string.
     */
    public final static String STUDIO = "studio";
    public final static String ASSISTANT = "assistant";

    /**
     * Upper-case underscore spellings of userId, licSn and bundType, matching the default
     * camel-to-underscore column naming of those fields.
     */
    public final static String USERID = "USER_ID";
    public final static String LIC_SN = "LIC_SN";
    public final static String BUND_TYPE = "BUND_TYPE";

    @ApiModelProperty(value = "许可编号")
    private String licSn;

    @ApiModelProperty(value = "用户ID")
    private Long userId;

    public LicenseUser() {
    }

    @ApiModelProperty(value = "绑定类型: assistant 助手 studio 设计器")
    private String bundType;

    public String getLicSn() {
        return licSn;
    }

    public void setLicSn(String licSn) {
        this.licSn = licSn;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getBundType() {
        return bundType;
    }

    public void setBundType(String bundType) {
        this.bundType = bundType;
    }
}
