/*
 * REST endpoints for creating, editing, deleting, enabling and listing forwarding rules, plus the
 * per-user or per-process receive/refuse links on each rule. Each handler resolves the caller from
 * the accesstoken header, then narrows or checks access by the current identity menu: managers act
 * across their organisation, while others are limited to rules that isMyRule returns for them.
 * Writes go through RuleService or RuleUsersService, and every successful write then clears the
 * RuleRedisUtils entry keyed by the rule's source process code. Create, modify and delete handlers
 * also record an operation-log description through addDesc.
 */
package com.calvizo.owner.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.github.pagehelper.util.StringUtil;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.operationLog.OperateLog;
import com.calvizo.owner.model.FileForwardHistory;
import com.calvizo.owner.model.Rule;
import com.calvizo.owner.model.RuleUsers;
import com.calvizo.owner.model.vo.FileForwardHistoryVo;
import com.calvizo.owner.model.vo.RuleVo;
import com.calvizo.owner.service.RuleService;
import com.calvizo.owner.service.RuleUsersService;
import com.calvizo.owner.utils.RuleRedisUtils;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.vo.QueryIdsVo;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.RpaShareFileService;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/${apiprefix-owner}/rule")
public class RuleController extends PageController {

    @Autowired
    private RuleService ruleService;
    @Autowired
    private RuleUsersService ruleUsersService;
    @Autowired
    private ProcessesService processesService;

    @Autowired
    private RuleRedisUtils ruleRedisUtils;

    @Autowired
    private RpaShareFileService rpaShareFileService;

    /**
     * Lists rules for the caller; by default the query is filtered to the caller's own user id.
     */
    @GetMapping("/list")
    @ApiOperation(value = "规则列表", notes = "规则列表")
    public ResultVo<?> ruleList(@RequestHeader(name = "accesstoken") String accesstoken, RuleVo ruleVo) {
        UserDetailsVo userVo = findUserInToken(accesstoken);
        ruleVo.setUserId(userVo.getId());
        // A manager gets the whole organisation instead: orgCode is set and the userId filter set
        // above is cleared to null.
        if (Menu.hasManager(userVo.getCurIdenMenu().getId())) {
            ruleVo.setOrgCode(userVo.getOrgCode());
            ruleVo.setUserId(null);
        }
        PageResult<Rule> result = ruleService.getRuleList(ruleVo);
        return ResultVo.ok(result);
    }

    @PostMapping("/file/history")
    @ApiOperation(value = "转发历史", notes = "转发历史")
    public ResultVo<?> fileHistoryList(@RequestHeader(name = "accesstoken") String accesstoken, @RequestBody FileForwardHistoryVo fileForwardHistoryVo) {
        UserDetailsVo userVo = findUserInToken(accesstoken);
        // A missing ruleId becomes -1 so isMyRule always receives a primitive id; history is only
        // returned when the caller passes that ownership check.
        Rule oldRule = ruleService.isMyRule(fileForwardHistoryVo.getRuleId() == null ? -1L : fileForwardHistoryVo.getRuleId().longValue(), userVo);
        if (oldRule == null) {
            return ResultVo.error(ResultStatus.RULE_ISNNOT_EXIT);
        }
        PageResult<FileForwardHistory> result = ruleService.getFileForwardHistoryList(fileForwardHistoryVo);
        return ResultVo.ok(result);
    }

    @GetMapping("/my")
    @ApiOperation(value = "我的规则列表", notes = "我的规则列表")
    public ResultVo<?> myRuleList(@RequestHeader(name = "accesstoken") String accesstoken, @RequestParam Map<String, Object> params) {
        UserDetailsVo userVo = findUserInToken(accesstoken);
        params.put("userId", userVo.getId());
        Long identity = userVo.getCurIdenMenu().getId();
        // Identity branches are tested in order (developer, owner, apply user, otherwise admin),
        // so only the first match adds its marker keys to params; apply users and admins also get
        // orgCode.
        if (Menu.hasDeveloper(identity)) {
            params.put("develop", "develop");
            params.put("developName", userVo.getUserName());
        } else if (Menu.hasOwner(identity)) {
            params.put("owber", "owber");
        } else if (Menu.hasApplyUser(identity)) {
            params.put("apply", "apply");
            params.put("orgCode", userVo.getOrgCode());
        } else {
            params.put("admin", "admin");
            params.put("orgCode", userVo.getOrgCode());
        }
        return ResultVo.ok(ruleService.getMyRuleList(params));
    }

    @PostMapping
    @ApiOperation(value = "新增规则", notes = "新增规则")
    @OperateLog(type = OperateLog.Type.CREATE, module = OperateLog.Module.OWNER_RULE)
    public ResultVo<?> addRule(@RequestHeader(name = "accesstoken") String accessToken, @RequestBody Rule rule) {
        UserDetailsVo userVo = findUserInToken(accessToken);
        rule.setUserId(userVo.getId());
        rule.setOrgCode(userVo.getOrgCode());
        // Non-managers must pass judgeProc for the source process code; a true result rejects the
        // request with PROC_NOT_EXIT before any validation runs.
        if (!Menu.hasManager(userVo.getCurIdenMenu().getId())) {
            if (ruleService.judgeProc(userVo.getId(), rule.getFromProcessCode())) {
                return ResultVo.error(ResultStatus.PROC_NOT_EXIT);
            }
        }
        // The log description is added before validation, so it is already set even when the
        // request is rejected below.
        addDesc(OperateLog.Desc.ADD_RULE.getDesc(), rule.getRuleName());
        ResultVo<?> error = parameterCalibration(rule);
        if (error != null) {
            return error;
        }
        // Rule names are checked for uniqueness across all rules, not per organisation; "Limit 1"
        // stops the lookup after the first match.
        QueryWrapper<Rule> ruleQuery = new QueryWrapper<>();
        ruleQuery.eq("RULE_NAME", rule.getRuleName());
        ruleQuery.last("Limit 1");
        if (ruleService.getOne(ruleQuery) != null) {
            return ResultVo.error(ResultStatus.RULE_ISEXIT);
        }
        ruleService.addRule(rule);
        // Clears the cache entry for the new rule's source process code once the rule is saved.
        ruleRedisUtils.remove(rule.getFromProcessCode());
        return ResultVo.ok();
    }

    @PostMapping("/edit")
    @ApiOperation(value = "修改规则", notes = "修改规则")
    @OperateLog(type = OperateLog.Type.MODIFY, module = OperateLog.Module.OWNER_RULE)
    public ResultVo<?> editRule(@RequestHeader(name = "accesstoken") String accessToken, @RequestBody Rule rule) {
        UserDetailsVo userVo = findUserInToken(accessToken);
        // isMyRule returns the stored rule only when the caller may manage it; the stored copy,
        // not the request body, is what gets updated.
        Rule oldRule = ruleService.isMyRule(rule.getId(), userVo);
        if (oldRule == null) {
            return ResultVo.error(ResultStatus.RULE_ISNNOT_EXIT);
        }
        // Picks the one-name or the old-and-new-name log message depending on whether the name
        // changes.
        if (oldRule.getRuleName().equals(rule.getRuleName())) {
            addDesc(OperateLog.Desc.MODIFY_RULE.getDesc(), oldRule.getRuleName());
        } else {
            addDesc(OperateLog.Desc.MODIFY_RULE_ONE.getDesc(), oldRule.getRuleName(), rule.getRuleName());
        }

        ResultVo<?> error = parameterCalibration(rule);
        if (error != null) {
            return error;
        }

        // A rename is checked for duplicates and saved with updateById on its own, before editRule
        // saves the users and processes.
        if (!oldRule.getRuleName().equals(rule.getRuleName())) {
            QueryWrapper<Rule> ruleQuery = new QueryWrapper<>();
            ruleQuery.eq("RULE_NAME", rule.getRuleName());
            ruleQuery.last("Limit 1");
            if (ruleService.getOne(ruleQuery) != null) {
                return ResultVo.error(ResultStatus.RULE_ISEXIT);
            }
            if (StringUtil.isNotEmpty(rule.getRuleName())) {
                oldRule.setRuleName(rule.getRuleName());
                ruleService.updateById(oldRule);
            }
        }

        // Only users, processes and the name are taken from the request; other fields, including
        // fromProcessCode, stay as stored, so the cache key cleared below is the stored one.
        oldRule.setUsers(rule.getUsers());
        oldRule.setProcesses(rule.getProcesses());
        ruleService.editRule(oldRule);
        ruleRedisUtils.remove(oldRule.getFromProcessCode());
        return ResultVo.ok();
    }

    @PostMapping("/del")
    @ApiOperation(value = "删除规则", notes = "删除规则")
    @OperateLog(type = OperateLog.Type.DELETE, module = OperateLog.Module.OWNER_RULE)
    public ResultVo<?> deleteRule(@RequestHeader(name = "accesstoken") String accessToken, @RequestBody QueryIdsVo queryIdsVo) {
        // ids is a comma-separated string such as "3,7"; an empty string splits to one empty
        // element, and Long.parseLong then throws NumberFormatException.
        String[] ids = queryIdsVo.getIds().split(",");
        UserDetailsVo userVo = findUserInToken(accessToken);
        // For a single id the rule is looked up only to name it in the log; for several ids the
        // log records just the count.
        if (ids.length == 1) {
            Rule rule = null;
            for (String id : ids) {
                rule = ruleService.isMyRule(Long.parseLong(id), userVo);
            }
            addDesc(OperateLog.Desc.DELETE_RULE.getDesc(), rule != null ? rule.getRuleName() : "");
        } else if (ids.length > 1) {
            addDesc(OperateLog.Desc.BATCH_DELETE_RULE.getDesc(), ids.length);
        }
        // Ids are checked and deleted one at a time, so if a later id fails isMyRule, the earlier
        // ones are already deleted when the error is returned.
        for (String id : ids) {
            Rule rule = ruleService.isMyRule(Long.parseLong(id), userVo);
            if (rule == null) {
                return ResultVo.error(ResultStatus.RULE_ISNNOT_EXIT);
            }
            ruleService.deleteRule(Long.parseLong(id));
            ruleRedisUtils.remove(rule.getFromProcessCode());
        }
        return ResultVo.ok();
    }

    @GetMapping("/add/need/list")
    @ApiOperation(value = "", notes = "规则列表")
    public ResultVo<?> addNeedList(RuleVo ruleVo) {
        if ("user".equals(ruleVo.getType())) {
            PageResult<Map<String, Object>> result = ruleService.getUserList(ruleVo);
            return ResultVo.ok(result);
        }
        if ("proc".equals(ruleVo.getType())) {
            PageResult<Map<String, Object>> result = ruleService.getProcessesList(ruleVo);
            return ResultVo.ok(result);
        }
        // No type given: interleave the first users and processes into one list
        ruleVo.setPage(1);
        // With no type, only the first page of 15 users and 15 processes is fetched.
        ruleVo.setSize(15);
        List<Map<String, Object>> list = new ArrayList<>();
        PageResult<Map<String, Object>> users = ruleService.getUserList(ruleVo);
        PageResult<Map<String, Object>> procs = ruleService.getProcessesList(ruleVo);
        // type names the shorter list, and pairs are interleaved up to its length. Example: 15
        // users and 10 processes give type "proc", 10 user/process pairs, then users 10 to 14
        // appended, 25 entries in all; equal sizes take the "user" branch, and its tail loop adds
        // nothing.
        String type = users.getItems().size() > procs.getItems().size() ? "proc" : "user";
        long size = 0;
        if (type.equals("proc")) {
            size = procs.getItems().size();
            for (int i = 0; i < size; i++) {
                list.add(getMap("user", users.getItems().get(i)));
                list.add(getMap("proc", procs.getItems().get(i)));
            }
            for (int i = (int) size; i < users.getItems().size(); i++) {
                list.add(getMap("user", users.getItems().get(i)));
            }
        }
        if (type.equals("user")) {
            size = users.getItems().size();
            for (int i = 0; i < size; i++) {
                list.add(getMap("user", users.getItems().get(i)));
                list.add(getMap("proc", procs.getItems().get(i)));
            }
            for (int i = (int) size; i < procs.getItems().size(); i++) {
                list.add(getMap("proc", procs.getItems().get(i)));
            }
        }
        return ResultVo.ok(list);
    }

    /**
     * Maps a user row (id, userName) or a process row (procCode, procName) onto the common keys
     * id, name and type; any other type gives null, though this class only passes "user" or
     * "proc".
     */
    Map<String, Object> getMap(String type, Map<String, Object> map) {
        if (type.equals("proc")) {
            Map<String, Object> proc = new HashMap<>();
            proc.put("id", map.get("procCode"));
            proc.put("name", map.get("procName"));
            proc.put("type", "proc");
            return proc;
        }
        if (type.equals("user")) {
            Map<String, Object> user = new HashMap<>();
            user.put("id", map.get("id"));
            user.put("name", map.get("userName"));
            user.put("type", "user");
            return user;
        }
        return null;
    }

    @PostMapping("/status")
    @ApiOperation(value = "修改规则启停用", notes = "修改规则启停用")
    @ResponseBody
    @OperateLog(type = OperateLog.Type.MODIFY, module = OperateLog.Module.OWNER_RULE)
    public ResultVo<?> editReuleStatus(@RequestHeader(name = "accesstoken") String accessToken, @RequestBody Rule rule) {
        UserDetailsVo userVo = findUserInToken(accessToken);
        addDesc(OperateLog.Desc.MODIFY_RULES_START_STOP.getDesc());
        // Only "enable" and "disable" are accepted; the status is checked before ownership.
        if (!"enable".equals(rule.getStatus()) && !"disable".equals(rule.getStatus())) {
            return ResultVo.error(ResultStatus.STATUS_NOT_TRUE);
        }
        Rule queryRule = ruleService.isMyRule(rule.getId(), userVo);
        if (queryRule == null) {
            return ResultVo.error(ResultStatus.RULE_ISNNOT_EXIT);
        }
        // Only the STATUS column is written, matched by the request id, which isMyRule has just
        // checked.
        UpdateWrapper<Rule> update = new UpdateWrapper<>();
        update.set("STATUS", rule.getStatus());
        update.eq("ID", rule.getId());
        ruleService.update(update);
        ruleRedisUtils.remove(queryRule.getFromProcessCode());
        return ResultVo.ok();
    }

    @PostMapping("/relationship/status")
    @ApiOperation(value = "拒收或者接收规则", notes = "拒收或者接收规则")
    @ResponseBody
    @OperateLog(type = OperateLog.Type.MODIFY, module = OperateLog.Module.OWNER_RULE)
    public ResultVo<?> editReuleStatus(@RequestHeader(name = "accesstoken") String accessToken, @RequestBody RuleUsers ruleUser) {
        UserDetailsVo userVo = findUserInToken(accessToken);
        addDesc(OperateLog.Desc.REJECTION_OR_ACCEPTANCE_RULES.getDesc());
        // A link's status must be "receive" or "refuse"; an unknown link id is reported as
        // AUTHORITY_NOT_FULL, not as missing.
        if (!"receive".equals(ruleUser.getStatus()) && !"refuse".equals(ruleUser.getStatus())) {
            return ResultVo.error(ResultStatus.STATUS_NOT_TRUE);
        }
        RuleUsers relationship = ruleUsersService.getById(ruleUser.getId());
        if (relationship == null) {
            return ResultVo.error(ResultStatus.AUTHORITY_NOT_FULL);
        }
        // Managers may change any existing link without the user or process checks below.
        if (Menu.hasManager(userVo.getCurIdenMenu().getId())) {
            ruleUsersService.editRuleUserStatus(ruleUser);
            ruleRedisUtils.remove(ruleService.getById(relationship.getRuleId()).getFromProcessCode());
            return ResultVo.ok();
        }
        // A link tied to a user may only be changed by that user.
        if (relationship.getUserId() != null && !relationship.getUserId().equals(userVo.getId())) {
            return ResultVo.error(ResultStatus.AUTHORITY_NOT_FULL);
        }
        // A link tied to a process may only be changed by that process's owber user; when a link
        // has both ids, both checks must pass.
        if (relationship.getProcCode() != null) {
            Processes proc = processesService.queryByCode(relationship.getProcCode());
            if (!proc.getOwberUserId().equals(userVo.getId())) {
                return ResultVo.error(ResultStatus.AUTHORITY_NOT_FULL);
            }
        }
        // The request body, not the stored link, is handed to editRuleUserStatus; the cache key
        // comes from the stored link's rule.
        ruleUsersService.editRuleUserStatus(ruleUser);
        ruleRedisUtils.remove(ruleService.getById(relationship.getRuleId()).getFromProcessCode());
        return ResultVo.ok();
    }

    /**
     * Returns null when the rule is valid, else the first error: the name must be 1 to 32
     * characters and the rule must name at least one user or one process.
     */
    ResultVo<?> parameterCalibration(Rule rule) {
        if (StringUtil.isEmpty(rule.getRuleName()) || rule.getRuleName().length() > 32) {
            return ResultVo.error(ResultStatus.RULE_NAME_NOT_TRUE);
        }
        if (rule.getUsers().isEmpty() && rule.getProcesses().isEmpty()) {
            return ResultVo.error(ResultStatus.RULE_USERS_ISEMPTY);
        }
        return null;
    }

    @GetMapping("/test")
    @ResponseBody
    public ResultVo<?> get(@RequestHeader(name = "accesstoken") String accessToken, String p) {
        UserDetailsVo userVo = findUserInToken(accessToken);
        if (!Menu.hasManager(userVo.getCurIdenMenu().getId()) && ruleService.judgeProc(userVo.getId(), p)) {
            return ResultVo.error(ResultStatus.PROC_NOT_EXIT);
        }
        return ResultVo.ok(ruleRedisUtils.getRule(p));
    }
}
