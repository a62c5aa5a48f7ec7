/*
 * Maintains which users or organisations own a process, and lists a user's process records.
 * saveMappingRelationship replaces every mapping of one process code. It then compares the
 * assigned user ids before and after the swap, clears apply-side data for removed users, and
 * queues notification alerts to removed and newly added users. record prefixes stored icon names
 * with the image base URL. The class-wide transaction lets a failed check roll back the delete
 * made before it.
 */
package com.calvizo.owner.service.impl;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.github.pagehelper.util.StringUtil;
import com.calvizo.apply.service.ApplytWelcomeService;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.FileConfig;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.owner.service.ProcessOwnerService;
import com.calvizo.rpa.mapper.ProcUserMapMapper;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.model.ProcUserMap;
import com.calvizo.rpa.model.Processes;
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
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 流程拥有者表流程对应关系 ServiceImpl
 */
@Service
@Transactional
public class ProcessOwnerServiceImpl implements ProcessOwnerService {
    
    Log log = LogFactory.get(ProcessOwnerServiceImpl.class);

    @Resource
    private ProcUserMapMapper procUserMapMapper;
    
    @Autowired
    private UserMapper userMapper;
    
    @Resource
    private OrgDefMapper orgDefMapper;
    
    @Resource
    private ProcessesMapper processesMapper;
    
    @Resource
    private AlertMapper alertMapper;

    @Autowired
    AlertQueueProducer alertQueueProducer;
    
    @Autowired
    FileConfig fileConfig;

    @Autowired
    private ApplytWelcomeService applytWelcomeService;


    @Override
    public void saveMappingRelationship(String procCode, List<ProcUserMap> mappings, UserDetailsVo userVo) {
       QueryWrapper<ProcUserMap> delete = new QueryWrapper<ProcUserMap>();
       delete.eq("PROC_CODE",procCode);
       //获取删除前分配流程的拥有者id
       List<Long> beforeUser = procUserMapMapper.selectUserIdInProcUserMap(procCode);
       // All existing mappings of the process go first; ISearchException is unchecked, so a failed
       // check below rolls this delete back with the transaction.
       procUserMapMapper.delete(delete);
       // One timestamp is shared by all inserted rows, so their create and modify times are equal.
       Timestamp nowDate = new Timestamp(new Date().getTime());
        for(ProcUserMap procUserMap:mappings){
            // Each mapping needs a user id or an organisation code; a given user id must match an
            // existing user, otherwise the organisation code must exist.
            if (StringUtil.isEmpty(procUserMap.getOrgCode()) && procUserMap.getUserId() == null) {
                throw new ISearchException(ResultStatus.USER_ROLE_NOT_EXITS);
            }
            if (null != procUserMap.getUserId()) {
                User user = userMapper.selectById(procUserMap.getUserId());
                if (null == user) {
                    throw new ISearchException(ResultStatus.USER_NOT_EXIT);
                }
            } else if (StringUtils.isNotBlank(procUserMap.getOrgCode())) {
                QueryWrapper<OrgDef> queryWrapper = new QueryWrapper<OrgDef>();
                queryWrapper.eq("ORG_CODE", procUserMap.getOrgCode());
                if (orgDefMapper.selectCount(queryWrapper) == 0) {
                    throw new ISearchException(ResultStatus.ORG_NOT_EXITS);
                }
            }
            // Stored rows carry one target: when both are given the user id wins and orgCode is
            // cleared, and an empty orgCode is normalised to null.
            boolean isFull = !StringUtil.isEmpty(procUserMap.getOrgCode()) && procUserMap.getUserId() != null;
            if (isFull || StringUtil.isEmpty(procUserMap.getOrgCode())) {
                procUserMap.setOrgCode(null);
            }
            // procCode from the argument overrides whatever the mapping carried.
            procUserMap.setProcCode(procCode);
            procUserMap.setCreateTime(nowDate);
            procUserMap.setModifyTime(nowDate);
           procUserMapMapper.insert(procUserMap);
       }

        QueryWrapper<Processes> queryWrapperProc = new QueryWrapper<Processes>();
        queryWrapperProc.eq("PROC_CODE",procCode);
        queryWrapperProc.last("Limit 1");
        // The process row is read only for its name in the alert text.
        Processes processes = processesMapper.selectOne(queryWrapperProc);
        List<Long> afterUser = procUserMapMapper.selectUserIdInProcUserMap(procCode);
        //由于采用修改用户分配集合之间的差集来判断采用什么用户分配
        //故两个用户集合会有重复的部分去掉
        Set<Long> set = new HashSet<>();
        // Removed users are before minus after: before [1, 2, null] and after [2, 3] give {1}, and
        // the added set below would be {3}.
        set.addAll(beforeUser);
        set.removeAll(afterUser);
        //按组织分配时用户ID为null,所以该值从set中去掉
        set.remove(null);
        // The removed users' data for this process is cleared under the caller's current identity
        // menu, and the call is made even when the set is empty.
        applytWelcomeService.delTRpaProcApplyCol(set,procCode,userVo.getCurIdenMenu().getId().longValue());

        // 通知被取消分配的用户
        if (CollectionUtils.isNotEmpty(set)) {
            // Each removed user gets an info alert in state unsent, flagged for the apply side
            // only; the email text puts the user name before the alert description.
            List<User> users = userMapper.selectList(new QueryWrapper<User>().in("id", set));
            ArrayList<Alerts> list = new ArrayList<>();
            for (User user : users) {
                    Alerts alerts = new Alerts();
                    alerts.setAlertDesc(ResultStatus.PROC_PROCESS.getMsg() + processes.getProcName() + ResultStatus.UNUSED_ASSIGNMENT.getMsg());
                    alerts.setAlertLevel("info");
                    alerts.setAlertModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey()));
                    alerts.setAlertStatus("unsent");
                    alerts.setAlertUserid(user.getId());
                    alerts.setAlertTime(DateUtils.getTimestamp());
                    alerts.setCreateTime(DateUtils.getTimestamp());
                    alerts.setModifyTime(DateUtils.getTimestamp());
                    alerts.setSendApply(true);
                    alerts.setSendDeveloper(false);
                    alerts.setSendManager(false);
                    alerts.setSendOwner(false);
                    alerts.setAlertModuleKey(I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey());
                    String alertEmailDesc = ResultStatus.PROC_APPLY.getMsg() + user.getUserName() + "," + alerts.getAlertDesc();
                    alerts.setAlertEmailDesc(alertEmailDesc);
                    list.add(alerts);
            }
            // All alerts for the removed users go to the queue in one push.
            alertQueueProducer.pushAllAlerts(list);
        }
        // 通知新分配的用户
        set.clear();
        set.addAll(afterUser);
        set.removeAll(beforeUser);
        set.remove(null);
        if (CollectionUtils.isNotEmpty(set)) {
            List<User> users = userMapper.selectList(new QueryWrapper<User>().in("id", set));
            ArrayList<Alerts> list = new ArrayList<>();
            // These alerts match the removal ones except for the USE_ALLOCATION wording.
            for (User user : users) {
                    Alerts alerts = new Alerts();
                    alerts.setAlertDesc(ResultStatus.PROC_PROCESS.getMsg() + processes.getProcName() + ResultStatus.USE_ALLOCATION.getMsg());
                    alerts.setAlertLevel("info");
                    alerts.setAlertModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey()));
                    alerts.setAlertStatus("unsent");
                    alerts.setAlertUserid(user.getId());
                    alerts.setAlertTime(DateUtils.getTimestamp());
                    alerts.setCreateTime(DateUtils.getTimestamp());
                    alerts.setModifyTime(DateUtils.getTimestamp());
                    alerts.setSendApply(true);
                    alerts.setSendDeveloper(false);
                    alerts.setSendManager(false);
                    alerts.setSendOwner(false);
                    alerts.setAlertModuleKey(I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey());
                    String alertEmailDesc = ResultStatus.PROC_APPLY.getMsg() + user.getUserName() + "," + alerts.getAlertDesc();
                    alerts.setAlertEmailDesc(alertEmailDesc);
                    list.add(alerts);
            }
            alertQueueProducer.pushAllAlerts(list);
        }
    }

    @Override
    public List<Map<String, Object>> record(Long userId, String begin, String end, String status) {
        List<Map<String, Object>> list = processesMapper.record(userId, begin, end, status);
        for(Map<String, Object> map : list){
            // Rows without an icon keep a null procIcon; the others get imgUrl + icon name.
            if(map.get("procIcon") != null){
                map.put("procIcon",fileConfig.getImgUrl()+""+ map.get("procIcon"));
            }
        }
        return list;
    }


}
