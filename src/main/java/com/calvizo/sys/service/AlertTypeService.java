/*
 * Service over AlertType records that reads and saves alert-type settings by category: license,
 * AD, data and agent. Each category has a query returning List<AlertTypeVo> and a save taking that
 * same list type, so a list read by one can be edited and passed back to the other. It also builds
 * a map of alert types for a given user and offers lookups by name.
 */
package com.calvizo.sys.service;

import com.calvizo.common.base.service.ISearchService;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sys.model.AlertType;
import com.calvizo.sys.model.vo.AlertTypeVo;

import java.util.List;
import java.util.Map;

public interface AlertTypeService extends ISearchService<AlertType> {
    Map<String, Object> alertType(UserDetailsVo userDetails);

    String queryLicExcName();

    List<AlertTypeVo> queryLicTypes();

    void saveLicConf(List<AlertTypeVo> alertTypeVo);

    List<AlertTypeVo> queryAdTypes();

    List<AlertTypeVo> queryDataTypes();

    List<AlertTypeVo> queryAgentTypes();

    void saveAdConf(List<AlertTypeVo> alertTypeVo);

    void saveDataConf(List<AlertTypeVo> alertTypeVo);

    void saveAgentConf(List<AlertTypeVo> alertTypeVo);

    List<String> queryAdDataName(String dataName);
}
