/*
 * Manages forwarding rules and the link rows that tie each rule to users and process codes, and
 * serves paged lookups of rules, released processes, users and forward history. Rule add and edit
 * write the rule and then one RuleUsers row per user id or process code, checking each id against
 * the user and process services. Removing links by user or process code also evicts the cached
 * rule list for each affected rule through RuleRedisUtils. List methods start PageHelper paging
 * right before their mapper query, or pass a MyBatis-Plus Page object into the query.
 */
package com.calvizo.owner.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.github.pagehelper.util.StringUtil;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.FileConfig;
import com.calvizo.owner.mapper.RuleMapper;
import com.calvizo.owner.mapper.RuleUsersMapper;
import com.calvizo.owner.model.FileForwardHistory;
import com.calvizo.owner.model.Rule;
import com.calvizo.owner.model.RuleUsers;
import com.calvizo.owner.model.vo.FileForwardHistoryVo;
import com.calvizo.owner.model.vo.RuleVo;
import com.calvizo.owner.service.RuleService;
import com.calvizo.owner.utils.RuleRedisUtils;
import com.calvizo.rpa.enums.ProcessesStatus;
import com.calvizo.rpa.mapper.RpaShareFileMapper;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.TRpaShareFile;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sauth.service.UserService;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description : 规则--实现类
 */
@Service
@Transactional
public class RuleServiceImpl extends ISearchServiceImpl<RuleMapper, Rule> implements RuleService {

    @Resource
    private RuleMapper ruleMapper;
    @Resource
    private RuleUsersMapper ruleUsersMapper;
    /**
     * Resolved lazily, so the bean is only created on first use.
     */
    @Autowired
    @Lazy // 设置懒加载 ，创建bean 时延迟加载
    private ProcessesService processesService;
    @Autowired
    private UserService userService;
    @Autowired
    private RuleRedisUtils ruleRedisUtils;
    @Resource
    private RpaShareFileMapper rpaShareFileMapper;
    @Resource
    private FileConfig fileConfig;


    // 获取规则列表
    @Override
    public PageResult<Rule> getRuleList(RuleVo ruleVo) {
        // PageHelper paging binds to the next query only, so this call must stay right before the
        // mapper call.
        PageHelper.startPage(ruleVo.getPage(), ruleVo.getSize());
        List<Rule> ruleList = ruleMapper.getRuleByUserId(ruleVo);
        PageInfo<Rule> pageInfo = new PageInfo<>(ruleList);
        return new PageResult<>(ruleList, pageInfo.getTotal());
    }

    @Override
    public boolean addRule(Rule rule) {
        // Both lists are iterated below, so a rule without users or processes must carry empty
        // lists rather than null.
        List<Long> users = rule.getUsers();
        List<String> processes = rule.getProcesses();
        Timestamp now = DateUtils.getTimestamp();
        rule.setCreateTime(now);
        rule.setModifyTime(now);
        // insert returns the affected row count and fills the generated id into the rule, which
        // the link rows below use.
        int ruleId = ruleMapper.insert(rule);
        boolean result = ruleId > 0;
        if (result) {
            // Each link row is written before its user id is checked; a missing user throws and
            // stops the method partway through the list.
            for (Long userId : users) {
                insertRuleUsers(rule.getId(), userId, null, now);
                // 验证userId是否存在
                if (judgeUser(userId)) {
                    throw new ISearchException(ResultStatus.USER_NOT_EXIT);
                }
            }

            // Process codes are checked with a null user id, so only existence is tested, not
            // ownership.
            for (String procCode : processes) {
                insertRuleUsers(rule.getId(), null, procCode, now);
                // 验证procCode是否存在
                if (judgeProc(null, procCode)) {
                    throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
                }
            }
        }
        return result;
    }

    /**
     * 添加规则-关联用户表
     *
     * @param ruleId   规则接口id
     * @param userId   用户id
     * @param procCode 流程接口
     */
    void insertRuleUsers(Long ruleId, Long userId, String procCode, Timestamp now) {
        RuleUsers ruleUser = new RuleUsers();
        if (userId != null) {
            ruleUser.setUserId(userId);
        }
        if (procCode != null) {
            ruleUser.setProcCode(procCode);
        }
        ruleUser.setCreateTime(now);
        ruleUser.setModifyTime(now);
        ruleUser.setRuleId(ruleId);
        ruleUsersMapper.insert(ruleUser);
    }


    /**
     * 校验流程是否不存在，或调用者是否不是流程所属用户
     */
    @Override
    public boolean judgeProc(Long userId, String procCode) {
        QueryWrapper<Processes> query = new QueryWrapper<>();
        query.eq("PROC_CODE", procCode);
        // A code could match several rows, so only the first is used.
        query.last("limit 1");
        Processes proc = processesService.getOne(query);
        // userId==null,说明不是第三方接口调用
        if (userId != null && proc != null) {
            // 判断   是否是流程所属用户在调用  不是的话 返回真错误
            return !proc.getOwberUserId().equals(userId);
        } else {
            // 为空就提示不存在
            return proc == null;
        }
    }

    /**
     * 校验用户是否存在
     */
    @Override
    public boolean judgeUser(Long userId) {
        return userService.getById(userId) == null;
    }

    // 获取流程列表
    @Override
    public PageResult<Map<String, Object>> getProcessesList(RuleVo ruleVo) {//RuleVo对象包含也page页码，size分页条数
        // The page object is passed into pageMaps, which fills its total, so the total can be read
        // from page as well as from proc.
        int pageNum = ruleVo.getPage();
        int pageSize = ruleVo.getSize();
        IPage<Map<String, Object>> page = new Page<>(pageNum, pageSize);

        //查询流程数据
        QueryWrapper<Processes> query = new QueryWrapper<>();
        query.select("PROC_CODE as procCode", "PROC_NAME as procName");
        if (StringUtil.isNotEmpty(ruleVo.getQueryName())) {
            query.like("PROC_NAME", ruleVo.getQueryName());
        }
        // Only processes in released status are offered.
        query.eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode());
        IPage<Map<String, Object>> proc = processesService.pageMaps(page, query);
        List<Map<String, Object>> list = proc.getRecords();
        return new PageResult<>(list, page.getTotal());
    }

    // 获取用户列表
    @Override
    public PageResult<Map<String, Object>> getUserList(RuleVo ruleVo) {//RuleVo对象包含也page页码，size分页条数
        int pageNum = ruleVo.getPage();
        int pageSize = ruleVo.getSize();
        //按用户名或用户别名模糊查询
        QueryWrapper<User> query = new QueryWrapper<>();
        // Columns are aliased so the returned maps use the keys id and userName.
        query.select("ID as id", "USER_NAME  as userName", "USER_ALIAS");
        if (StringUtil.isNotEmpty(ruleVo.getQueryName())) {
            query.like("USER_NAME", ruleVo.getQueryName());
            // The or() joins the two likes, so a match on either the name or the alias is enough.
            query.or();
            query.like("USER_ALIAS", ruleVo.getQueryName());
        }
        Page<Map<String, Object>> page = new Page<>(pageNum, pageSize);
        IPage<Map<String, Object>> userc = userService.pageMaps(page, query);
        List<Map<String, Object>> list = userc.getRecords();
        //把用户名和用户别名合并
        for (Map<String, Object> user : list) {
            // A non-empty alias replaces the name, e.g. name "zhang" with alias "Zhang San"
            // becomes userName "Zhang San"; USER_ALIAS is then dropped from every map.
            Object alias = user.get("USER_ALIAS");
            if (alias != null && StringUtil.isNotEmpty(alias.toString())) {
                user.put("userName", alias);
            }
            user.remove("USER_ALIAS");
        }
        return new PageResult<>(list, page.getTotal());

    }

    /**
     * 根据主键id与用户id查看是否为用户自身的规则数据，若非该用户规则则不允许查看
     *
     * @param ruleId
     * @param userVo
     * @return
     */
    @Override
    public Rule isMyRule(long ruleId, UserDetailsVo userVo) {
        QueryWrapper<Rule> query = new QueryWrapper<>();
        query.eq("ID", ruleId);
        // Users whose current menu is a manager menu can read any rule; everyone else also has to
        // match USER_ID, so getOne returns null for another user's rule.
        if (!Menu.hasManager(userVo.getCurIdenMenu().getId())) {
            query.eq("USER_ID", userVo.getId());
        }
        return getOne(query);
    }

    /**
     * 根据主键id删除文件转发规则及其关联数据
     *
     * @param ruleId
     */
    @Override
    public void deleteRule(long ruleId) {
        // The rule row is removed first and its link rows after, both keyed by the same id.
        ruleMapper.deleteById(ruleId);
        deleteRuleUser(ruleId);

    }

    /**
     * Removes every RuleUsers row whose RULE_ID matches, both user links and process links.
     */
    public void deleteRuleUser(long ruleId) {
        Map<String, Object> map = new HashMap<>();
        map.put("RULE_ID", ruleId);
        ruleUsersMapper.deleteByMap(map);
    }


    /**
     * 编辑规则
     *
     * @param rule
     */
    @Override
    public void editRule(Rule rule) {
        // 未传关联用户和流程时不修改关联数据
        if (rule.getUsers().isEmpty() && rule.getProcesses().isEmpty()) {
            return;
        }
        // 修改时删除以前关联的数据
        deleteRuleUser(rule.getId());
        Timestamp now = DateUtils.getTimestamp();
        for (Long userId : rule.getUsers()) {
            insertRuleUsers(rule.getId(), userId, null, now);
            // 验证userId是否存在
            if (judgeUser(userId)) {
                throw new ISearchException(ResultStatus.USER_NOT_EXIT);
            }
        }

        for (String procCode : rule.getProcesses()) {
            insertRuleUsers(rule.getId(), null, procCode, now);
            // 验证procCode是否存在
            if (judgeProc(null, procCode)) {
                throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
            }
        }
    }

    @Override
    public PageResult<Map<String, Object>> getMyRuleList(Map<String, Object> pm) {
        // Page and size must arrive as String values; a missing page falls back to 1 and a missing
        // size to 15.
        PageHelper.startPage(pm.get("page") == null ? 1 : Integer.valueOf((String) pm.get("page")), pm.get("size") == null ? 15 : Integer.valueOf((String) pm.get("size")));
        List<Map<String, Object>> ruleList = ruleMapper.getMyRuleList(pm);
        PageInfo<Map<String, Object>> pageInfo = new PageInfo<>(ruleList);
        return new PageResult<>(ruleList, pageInfo.getTotal());
    }

    @Override
    public PageResult<FileForwardHistory> getFileForwardHistoryList(FileForwardHistoryVo fileForwardHistoryVo) {
        PageHelper.startPage(fileForwardHistoryVo.getPage(), fileForwardHistoryVo.getSize());
        List<FileForwardHistory> list = ruleMapper.getFileForwardHistoryList(fileForwardHistoryVo);
        // Each status is replaced by the text SpringUtils.getMessage returns for it.
        for (FileForwardHistory fileForwardHistory : list) {
            fileForwardHistory.setStatus(SpringUtils.getMessage(fileForwardHistory.getStatus()));
        }
        PageInfo<FileForwardHistory> pageInfo = new PageInfo<>(list);
        return new PageResult<>(list, pageInfo.getTotal());
    }

    @Override
    public void putFile(Long shareFileId, boolean isThird) {
        // The loaded share file is queued in Redis; the isThird flag is not read.
        TRpaShareFile shareFile = rpaShareFileMapper.selectById(shareFileId);
        ruleRedisUtils.setFileStorage(shareFile);
    }

    @Override
    public void deleteRule(List<Long> userIds, String...procCodes) {
        if (userIds != null) {
            for (Long userId : userIds) {
                QueryWrapper<RuleUsers> query = new QueryWrapper<>();
                query.eq("USER_ID", userId);
                List<RuleUsers> list = ruleUsersMapper.selectList(query);
                // Cache entries are evicted while the link rows still exist, since the rule ids
                // come from those rows.
                for (RuleUsers ruleUsers : list) {
                    Rule rule = ruleMapper.selectById(ruleUsers.getRuleId());
                    ruleRedisUtils.remove(rule.getFromProcessCode());
                }
                ruleUsersMapper.deleteByUserId(userId);
            }
        }

        // With no varargs given, procCodes is an empty array and the loop does nothing.
        if (procCodes != null) {
            for (String procCode : procCodes) {
                QueryWrapper<RuleUsers> query = new QueryWrapper<>();
                query.eq("PROC_CODE", procCode);
                List<RuleUsers> list = ruleUsersMapper.selectList(query);
                for (RuleUsers ruleUsers : list) {
                    Rule rule = ruleMapper.selectById(ruleUsers.getRuleId());
                    ruleRedisUtils.remove(rule.getFromProcessCode());
                }
                ruleUsersMapper.deleteByProcCode(procCode);
            }
        }
    }

}
