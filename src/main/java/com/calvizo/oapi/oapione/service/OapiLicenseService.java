/*
 * Declares license operations on top of the MyBatis-Plus IService CRUD methods for OapiLicense.
 * One gathers the device-code data needed to apply for a license; the other pages through license
 * details.
 */
package com.calvizo.oapi.oapione.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.oapi.oapione.model.OapiLicense;
import com.calvizo.oapi.oapione.model.vo.LicenseApplyVo;
import com.calvizo.oapi.oapione.model.vo.LicenseDetailsVo;
import com.calvizo.oapi.oapione.model.vo.OapiPage;

public interface OapiLicenseService extends IService<OapiLicense> {

    /**
     * @Description=获取许可证申请相信息
     */
    LicenseApplyVo findLicApplyInfo();

    /**
     * The page number and size come from the OapiPage argument.
     */
    PageResult<LicenseDetailsVo> getLicenseList(OapiPage page);
}
