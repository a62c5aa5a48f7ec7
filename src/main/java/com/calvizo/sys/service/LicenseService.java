/*
 * License operations behind the service layer: listing and paging licenses, checking a studio
 * license and an access token, binding, unbinding and converting the licenses of agents, and
 * importing, releasing and deleting licenses. Methods take the acting UserDetailsVo where the
 * operation depends on the caller, and a tenant id where it is scoped to a tenant.
 */
package com.calvizo.sys.service;

import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.ISearchService;
import com.calvizo.config.FileConfig;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.RpaStudio;
import com.calvizo.rpa.model.vo.BindCdaAgentVo;
import com.calvizo.rpa.model.vo.CdaAgentVo;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sys.model.License;
import com.calvizo.sys.model.vo.LicenseVo;

import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * 服务类
 *
 */
public interface LicenseService extends ISearchService<License> {

    void unbind(List<CdaAgent> cdaAgents, boolean isForce, String remark);

    void transformLic(List<CdaAgent> cdaAgents, String targetType, UserDetailsVo userDetailsVo);

    Map<String, Object> robotsHandBind(BindCdaAgentVo bindCdaAgentVo, UserDetailsVo userDetailsVo);

    void changeBindType(CdaAgentVo cdaAgentVo, UserDetailsVo userDetailsVo);

    Map<String, Object> licenseList(LicenseVo licenseVo);

    PageResult<License> getStudiolist(LicenseVo licenseVo);

    Map<String, Object> checkStudioLic(UserDetailsVo userDetailsVo, RpaStudio rpaStudio);

    /**
     * Declared void, so a failed check can only be reported by throwing an exception.
     */
    void checkAccessToken(UserDetailsVo userDetailsVo, String tenantId, String macAddr);

    void licenseTranslate();

    /**
     * 释放许可
     *
     * @param user
     */
    void releaseLicense(User user);

    /**
     * The cover flag is a boxed Boolean, so callers may pass null; an implementation that unboxes
     * it would then throw NullPointerException.
     */
    License importLicenseFile(MultipartFile file, FileConfig fileConfig, Boolean cover, String userName);

    void delLic(String tenantId);

}
