/*
 * Service over AlertsConf records that adds a lookup returning an aggregated AlertConfigAllVo for
 * an id, and a defaulting step applied to a given User.
 */
package com.calvizo.sys.service;

import com.calvizo.common.base.service.ISearchService;
import com.calvizo.sauth.model.User;
import com.calvizo.sys.model.AlertsConf;
import com.calvizo.sys.model.vo.AlertConfigAllVo;

public interface AlertConfService extends ISearchService<AlertsConf> {
    AlertConfigAllVo querUserConfig(Long id);

    void defaultAlert(User user);
}
