/*
 * Serves two license-log screens: a paged log list scoped to the caller's org and user id, and a
 * per-user usage summary for one process. The summary first collects user ids from the
 * process-to-user mapping rows, filtered by the requested org codes, and appends them to the query
 * object's id list. It then loads those users and runs one job query per user to fill each user's
 * map with run count, status and last run time.
 */
package com.calvizo.rpa.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.util.DateUtils;
import com.calvizo.rpa.mapper.LicOptLogMapper;
import com.calvizo.rpa.mapper.ProcUserMapMapper;
import com.calvizo.rpa.model.LicenseOptLog;
import com.calvizo.rpa.model.ProcUserMap;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.vo.LicOptLogVo;
import com.calvizo.rpa.model.vo.UsedConditionVo;
import com.calvizo.rpa.service.LicOptLogService;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 业务实现类：许可证操作日志
 * </p>
 *
 */
@Service
public class LicOpgLogServiceImpl extends ISearchServiceImpl<LicOptLogMapper, LicenseOptLog> implements LicOptLogService {
    @Autowired
    private LicOptLogMapper licOptLogMapper;
    @Autowired
    private ProcUserMapMapper procUserMapMapper;
    @Autowired
    private UserMapper userMapper;


    @Override
    public PageResult<LicenseOptLog> getLicOpgLogList(UserDetailsVo userVo, LicOptLogVo licOptLogVo) {
        //根据人员所属团队和日期分页
        PageHelper.startPage(licOptLogVo.getPage(), licOptLogVo.getSize());
        // The login org code and user id are copied onto the query object so the mapper query can
        // limit rows to the caller; the object is changed in place, so the caller sees these
        // fields set afterwards.
        licOptLogVo.setLoginOrgCode(userVo.getOrgCode());
        licOptLogVo.setLoginUserId(userVo.getId());
        // PageHelper pages the next query run on this thread, so no other query may run between
        // startPage and this call.
        List<LicenseOptLog> items = licOptLogMapper.getLicOpgLogList(licOptLogVo);
        // PageInfo reads the full row count that PageHelper attached to the returned list, so the
        // total covers all pages, not just this one.
        PageInfo<LicenseOptLog> pageInfo = new PageInfo<>(items);
        return new PageResult<>(items, pageInfo.getTotal());
    }

    @Override
    public PageResult<Map<String, Object>> getUsedConditionList(UsedConditionVo usedVo) {
        HashSet<Long> userIdSet = new HashSet<>();
        List<Map<String, Object>> userList = new ArrayList<>();
        Iterator<Long> it;
        List<RpaJob> jobList;

        // Fills the set from the process mappings; the set drops ids reached through more than one
        // mapping row before they are appended to the query's id list.
        getUserIdByList(userIdSet, usedVo);
        it = userIdSet.iterator();
        while (it.hasNext()) {
            usedVo.getUserIdList().add(it.next());
        }

        // With no ids, the user query is skipped and an empty result is returned, so an empty org
        // list yields no users.
        if (!(usedVo.getUserIdList().isEmpty())) {
            userList = licOptLogMapper.getUserList(usedVo);
        }
        if (!(userList.isEmpty())) {
            for (int i = 0; i < userList.size(); i++) {
                // One job query per user, bounded by the process code and the time window; the
                // user name is read from the row map under the key userName.
                jobList = licOptLogMapper.getRpaJobList(userList.get(i).get("userName").toString(), usedVo.getProcCode(),
                        usedVo.getTimeStart(), usedVo.getTimeEnd());
                // Only the first job row supplies status and last run time, while runCount is the
                // number of rows returned; e.g. three jobs give runCount 3 and the first job's
                // status.
                if (!(jobList.isEmpty()) && null != jobList.get(0)) {
                    RpaJob job = jobList.get(0);
                    // Falls back to the job time when the job has no start time.
                    Timestamp lastRunTime = job.getStartTime() == null ? job.getJobTime() : job.getStartTime();
                    userList.get(i).put("runCount", jobList.size());
                    userList.get(i).put("status", jobList.get(0).getStatus());
                    userList.get(i).put("lastRunTime", DateUtils.formatDate(lastRunTime));
                } else {
                    // Users with no jobs in the window still appear, with zero runs and a null
                    // status and time.
                    userList.get(i).put("runCount", 0);
                    userList.get(i).put("status", null);
                    userList.get(i).put("lastRunTime", null);
                }
            }
        }
        // No startPage precedes this list, and for a plain list PageInfo's total is the list size.
        PageInfo<Map<String, Object>> pageInfo = new PageInfo<>(userList);
        return new PageResult<>(userList, pageInfo.getTotal());
    }

    /**
     * 根据团队获取人员userId
     */
    private void getUserIdByList(HashSet<Long> userIdSet, UsedConditionVo usedVo) {
        List<ProcUserMap> userList;
        String orgCode;
        Long userId;
        QueryWrapper<ProcUserMap> queryUser;

        // Returns with the set untouched when no org codes are requested.
        if (usedVo.getOrgCodeList().isEmpty()) {
            return;
        }
        queryUser = new QueryWrapper<>();
        // Loads every mapping row for the requested process code.
        queryUser.eq("PROC_CODE", usedVo.getProcCode());
        userList = procUserMapMapper.selectList(queryUser);
        if (!(userList.isEmpty())) {
            for (int i = 0; i < userList.size(); i++) {
                orgCode = userList.get(i).getOrgCode();
                userId = userList.get(i).getUserId();
                // A row with an org code stands for an org: when that org is requested, every user
                // that selectUserList returns for it is added.
                if (StringUtils.isNotBlank(orgCode)) {
                    if (usedVo.getOrgCodeList().contains(orgCode)) {
                        List<User> user = licOptLogMapper.selectUserList(orgCode);
                        if (!(user.isEmpty())) {
                            for (int j = 0; j < user.size(); j++) {
                                userIdSet.add(user.get(j).getId());
                            }
                        }
                    }
                } else {
                    // A row without an org code refers to one user, who is looked up by id and
                    // kept only if that user's own org is among the requested codes.
                    QueryWrapper<User> queryCode = new QueryWrapper<>();
                    queryCode.eq("ID", userId);
                    queryCode.last("LIMIT 1");
                    User user = userMapper.selectOne(queryCode);
                    if (null != user) {
                        if (usedVo.getOrgCodeList().contains(user.getOrgCode())) {
                            userIdSet.add(userId);
                        }
                    }
                }
            }
        }
    }
}
