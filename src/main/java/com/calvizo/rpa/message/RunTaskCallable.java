/*
 * Counts jobs visible to a user whose JOB_TIME lies between begDate and endDate, with both ends
 * included, as a Callable for concurrent use. The department filter comes from the inherited
 * addOrgCodeParams; rpaJobMapper, tokenUser and both dates must be set before call.
 */
package com.calvizo.rpa.message;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.rpa.mapper.RpaJobMapper;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.util.concurrent.Callable;

/**
* @Description:    获取时间段内的任务数
*/
public class RunTaskCallable extends DepartmentSelect implements Callable<Integer> {

  protected Log log = LogFactory.get(this.getClass());

  private String begDate;
  private String endDate;
  private UserDetailsVo tokenUser;
  private RpaJobMapper rpaJobMapper;

  @Override
  public Integer call() throws Exception {
    QueryWrapper<RpaJob> jobQuery = new QueryWrapper<>();
    // 根据部门号查询
    addOrgCodeParams(jobQuery, tokenUser);
    // The dates are passed as strings, and the database compares them against JOB_TIME, so their
    // format must suit that column.
    jobQuery.ge("JOB_TIME", begDate);
    jobQuery.le("JOB_TIME", endDate);
    // Math.toIntExact throws ArithmeticException if the count exceeds the int range.
    Integer aa = Math.toIntExact(rpaJobMapper.selectCount(jobQuery));
    return aa;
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

  public RpaJobMapper getRpaJobMapper() {
    return rpaJobMapper;
  }

  public void setRpaJobMapper(RpaJobMapper rpaJobMapper) {
    this.rpaJobMapper = rpaJobMapper;
  }
}
