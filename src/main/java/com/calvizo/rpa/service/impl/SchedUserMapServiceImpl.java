/*
 * Replaces the set of users and orgs assigned to one schedule and alerts each user whose
 * assignment changed. saveMap records the user ids already assigned, deletes all old rows,
 * validates and inserts the new rows, then compares the old and new user id lists. Users only in
 * the old list get a cancellation alert and users only in the new list get an assignment alert,
 * each pushed to the alert queue. Org-only rows are stored but never alerted.
 */
package com.calvizo.rpa.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.rpa.mapper.SchedUserMapMapper;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.RpaProcessSchedule;
import com.calvizo.rpa.model.SchedUserMap;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.SchedUserMapService;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sys.alert.AlertQueueProducer;
import com.calvizo.sys.mapper.AlertMapper;
import com.calvizo.sys.model.Alerts;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SchedUserMapServiceImpl extends ServiceImpl<SchedUserMapMapper, SchedUserMap> implements SchedUserMapService {

    @Autowired
    private UserMapper userMapper;

    @Resource
    private OrgDefMapper orgDefMapper;

    @Autowired
    private SchedUserMapMapper schedUserMapMapper;

    @Resource
    private AlertMapper alertMapper;

    @Autowired
    AlertQueueProducer alertQueueProducer;

    @Autowired
    private ProcessesService processesService;

    @Override
    public void saveMap(RpaProcessSchedule rpaProcessSchedule, List<SchedUserMap> mapList, UserDetailsVo userVo) {
        Timestamp now = DateUtils.getTimestamp();

        QueryWrapper<SchedUserMap> delWrapper = new QueryWrapper<>();
        delWrapper.eq("SCHED_ID", rpaProcessSchedule.getId());
        // Only rows with a user id go into bId; org-only rows are left out of the comparison.
        List<SchedUserMap> beforeUser = baseMapper.selectList(delWrapper);//查询原有用户
        List<Long> bId = new ArrayList<>();//原有用户ID集合
        List<Long> nId = new ArrayList<>();//查询当前添加用户ID集合
        if(!beforeUser.isEmpty()){

           for (SchedUserMap schedUserMap:beforeUser){
               if(schedUserMap.getUserId() != null){
                   bId.add(schedUserMap.getUserId());}
           }
        }
        // The old rows are deleted before any new row is checked, so the final set is exactly
        // mapList. An empty mapList removes every assignment and alerts every previously assigned
        // user.
        baseMapper.delete(delWrapper);
        for (SchedUserMap schedUserMap : mapList) {
            schedUserMap.setSchedId(rpaProcessSchedule.getId());
            schedUserMap.setCreateTime(now);
            schedUserMap.setModifyTime(now);
            Long userId = schedUserMap.getUserId();
            String orgCode = schedUserMap.getOrgCode();

            //用户id和组织二选一
            if (null == userId && StringUtils.isBlank(orgCode)) {
                throw new ISearchException(ResultStatus.PROCSCH_OEG_OR_USER);
            }

            // When both a user id and an org code are given, the user wins. For example, userId 7
            // with org "A" is stored as userId 7 and org null.
            if (null != userId) {
                User user = userMapper.selectById(userId);

                if (null == user) {
                    throw new ISearchException(ResultStatus.USER_NOT_EXIT);
                }
                nId.add(userId);
                schedUserMap.setOrgCode(null);
            } else if (StringUtils.isNotBlank(orgCode)) {
                QueryWrapper<OrgDef> queryWrapper = new QueryWrapper<>();
                queryWrapper.eq("ORG_CODE", orgCode);

                // The org must already exist; the count is only used as a yes/no check.
                if(orgDefMapper.selectCount(queryWrapper) == 0){
                    throw new ISearchException(ResultStatus.ORG_NOT_EXITS);
                }

                // An org-only row is stored with userId null even if the caller set one.
                schedUserMap.setUserId(null);
            }

            baseMapper.insert(schedUserMap);
        }
        // The process name used in both alert loops comes from the first process row with the
        // schedule's code.
        QueryWrapper<Processes> procQuery = new QueryWrapper<>();
        procQuery.eq("PROC_CODE", rpaProcessSchedule.getProcCode());
        procQuery.last("Limit 1");
        Processes proc = processesService.getOne(procQuery);
        // For example, with old ids {1,2} and new ids {2,3}, user 1 gets this cancellation alert,
        // user 3 gets the assignment alert below, and user 2 gets none.
        for (Long id:bId){
            if(!nId.contains(id)){
            //发送站内与邮件信息
            Alerts alerts = new Alerts();
            alerts.setAlertDesc(ResultStatus.PROC_PROCESS.getMsg()+proc.getProcName()+ ResultStatus.CANCEL_SCHEDULING_ALLOCATION.getMsg());
            alerts.setAlertLevel("info");
            alerts.setAlertModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey()+I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey(), new Object[0]));
            alerts.setAlertStatus("unsent");
            alerts.setAlertUserid(id);
            alerts.setAlertTime(DateUtils.getTimestamp());
            alerts.setCreateTime(DateUtils.getTimestamp());
            alerts.setModifyTime(DateUtils.getTimestamp());
            alerts.setSendApply(true);
            alerts.setSendDeveloper(false);
            alerts.setSendManager(false);
            alerts.setSendOwner(false);
            alerts.setAlertModuleKey(I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey());

            // The email text starts with the user's name, looked up again here by id; the in-app
            // text is the description set above.
            User ower = userMapper.selectById(id);
            String alertEmailDesc = ResultStatus.PROC_APPLY.getMsg() + ower.getUserName() + "," + alerts.getAlertDesc();
            alerts.setAlertEmailDesc(alertEmailDesc);

            alertQueueProducer.pushAlerts(alerts);
        }
    }
        // Mirrors the cancellation loop with the assignment message. Each pushed alert is marked
        // unsent, goes to the user as applicant only, and is left to the queue consumer to
        // deliver.
        for (Long id:nId){
            if(!bId.contains(id)) {
                //发送站内与邮件信息
                Alerts alerts = new Alerts();
                alerts.setAlertDesc(ResultStatus.PROC_PROCESS.getMsg() + proc.getProcName() + ResultStatus.SCHEDULING_ALLOCATION.getMsg());
                alerts.setAlertLevel("info");
                alerts.setAlertModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey(), new Object[0]));
                alerts.setAlertStatus("unsent");
                alerts.setAlertUserid(id);
                alerts.setAlertTime(DateUtils.getTimestamp());
                alerts.setCreateTime(DateUtils.getTimestamp());
                alerts.setModifyTime(DateUtils.getTimestamp());
                alerts.setSendApply(true);
                alerts.setSendDeveloper(false);
                alerts.setSendManager(false);
                alerts.setSendOwner(false);
                alerts.setAlertModuleKey(I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey());

                User ower = userMapper.selectById(id);
                String alertEmailDesc = ResultStatus.PROC_APPLY.getMsg() + ower.getUserName() + "," + alerts.getAlertDesc();
                alerts.setAlertEmailDesc(alertEmailDesc);

                alertQueueProducer.pushAlerts(alerts);
            }
        }

    }
}
