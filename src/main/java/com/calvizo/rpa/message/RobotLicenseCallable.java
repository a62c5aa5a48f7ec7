/*
 * Returns two counts for the agents a user may see: all robot, assistant and scenes agents that
 * carry a licence serial, and how many of those hold a licence that ends within 30 days. call
 * narrows the query by department through addOrgCodeParams, loads the agents, and looks up each
 * serial in LicenseCache.
 */
package com.calvizo.rpa.message;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.util.DateUtils;
import com.calvizo.rpa.mapper.CdaAgentMapper;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sys.model.License;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;

/**
* @Description:    获取机器人使用许可
*/
public class RobotLicenseCallable extends DepartmentSelect implements Callable<Integer[]> {

  protected Log log = LogFactory.get(this.getClass());

  private String begDate;
  private String endDate;
  private UserDetailsVo tokenUser;

  @Autowired
  private CdaAgentMapper cdaAgentMapper;
  @Autowired
  private LicenseCache licenseCache;

  @Override
  public Integer[] call() throws Exception {
    QueryWrapper<CdaAgent> cdaQuery = new QueryWrapper<>();
    // 根据部门号查询
    addOrgCodeParams(cdaQuery, tokenUser);
    cdaQuery.in("agent_type", "robot", "assistant", "scenes");
    // Agents with no LIC_SN are left out of both counts.
    cdaQuery.isNotNull("LIC_SN");
    List<CdaAgent> list = cdaAgentMapper.selectList(cdaQuery);
    int expiringRobotCount = 0;
    for (CdaAgent cdaAgent : list) {
      License license = licenseCache.findLicense(cdaAgent.getLicSn());
      // An agent whose serial is not found in the cache counts toward the total but never as
      // expiring.
      if(license != null){
        // The cut-off is now plus 30 days; the licence counts as expiring when dateAfter reports
        // the cut-off later than its expiry date, for example an expiry 10 days away.
        Date addDays = DateUtils.addDays(DateUtils.getNow(), 30);
        boolean isBool = DateUtils.dateAfter(addDays, license.getDateExpiry());
        if(isBool){
          expiringRobotCount++;
        }
      }
    }
    // Index 0 holds the number of licensed agents and index 1 the number expiring.
    Integer[] nums = new Integer[]{list.size(), expiringRobotCount};
    return nums;
  }

  public String getBegDate() {
    return begDate;
  }

  public void setBegDate(String begDate) {
    this.begDate = begDate;
  }

  public String getEndDate() {
    return endDate;
  }

  public void setEndDate(String endDate) {
    this.endDate = endDate;
  }

  public UserDetailsVo getTokenUser() {
    return tokenUser;
  }

  public void setTokenUser(UserDetailsVo tokenUser) {
    this.tokenUser = tokenUser;
  }

  public CdaAgentMapper getCdaAgentMapper() {
    return cdaAgentMapper;
  }

  public void setCdaAgentMapper(CdaAgentMapper cdaAgentMapper) {
    this.cdaAgentMapper = cdaAgentMapper;
  }

  public LicenseCache getLicenseCache() {
    return licenseCache;
  }

  public void setLicenseCache(LicenseCache licenseCache) {
    this.licenseCache = licenseCache;
  }
}
