/*
 * Counts processes visible to a user, as a Callable so the count can run on an executor alongside
 * the other statistic tasks. call builds a MyBatis-Plus query, lets the inherited addOrgCodeParams
 * add department conditions taken from tokenUser, and counts the matching rows. processMapper and
 * tokenUser must be set through the setters before call.
 */
package com.calvizo.rpa.message;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.model.Processes;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.util.concurrent.Callable;

/**
* @Description:    获取流程数
*/
public class ProcessesCallable extends DepartmentSelect implements Callable<Integer> {

  protected Log log = LogFactory.get(this.getClass());

  private String begDate;
  private String endDate;
  private UserDetailsVo tokenUser;
  private ProcessesMapper processMapper;

  @Override
  public Integer call() throws Exception {
    QueryWrapper<Processes> procQuery = new QueryWrapper<>();
    // 根据部门号查询
    addOrgCodeParams(procQuery, tokenUser);
    // Math.toIntExact throws ArithmeticException if the count exceeds the int range.
    Integer aa = Math.toIntExact(processMapper.selectCount(procQuery));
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

  public ProcessesMapper getProcessMapper() {
    return processMapper;
  }

  public void setProcessMapper(ProcessesMapper processMapper) {
    this.processMapper = processMapper;
  }
}
