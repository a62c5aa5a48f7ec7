/*
 * Manages a department tree for third-party callers: paging departments, adding a child under an
 * existing parent, renaming or re-describing one, and deleting a department together with its
 * whole subtree. The tree is encoded in strings. A department's ORG_CODE is its parent's code plus
 * its own short code and a trailing dash, and ORG_NAME is built the same way from names, so
 * descendants are found with a prefix match on ORG_CODE. Adding builds these composite fields from
 * the parent row, and renaming rewrites the name prefixes of every row beneath the department.
 * Deleting is refused while any user, process, agent, application access, asset or queue row still
 * references a code in the subtree.
 */
package com.calvizo.oapi.oapione.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.common.util.DateUtils;
import com.calvizo.oapi.oapione.model.OapiOrgDef;
import com.calvizo.oapi.oapione.model.OapiProcesses;
import com.calvizo.oapi.oapione.model.OapiUser;
import com.calvizo.oapi.oapione.model.vo.OapiPage;
import com.calvizo.oapi.oapione.model.vo.OrgDefAddVo;
import com.calvizo.oapi.oapione.model.vo.OrgDefEditVo;
import com.calvizo.oapi.oapione.model.vo.OrgDefInfo;
import com.calvizo.oapi.oapione.service.OapiOrgDefService;
import com.calvizo.oapi.oapione.service.OapiProcessesService;
import com.calvizo.oapi.oapione.service.OapiUserService;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.RpaAsset;
import com.calvizo.rpa.model.RpaQueue;
import com.calvizo.rpa.service.CdaAgentService;
import com.calvizo.rpa.service.RpaAssetService;
import com.calvizo.rpa.service.RpaQueueService;
import com.calvizo.sso.model.AppAccess;
import com.calvizo.sys.service.AppAccessService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags ="第三方部门管理")
@RestController
@RequestMapping("/${apiprefix-oapi}/orgDef")
public class OapiOrgDefController extends PageController {
    @Autowired private OapiOrgDefService orgDefService;
    /**
     * Every service from here down is used only by delOrgDef, to count rows still bound to a
     * department code before removal.
     */
    @Autowired private OapiProcessesService processesService;
    @Autowired private CdaAgentService cdaAgentService;
    @Autowired private OapiUserService userService;
    @Autowired private AppAccessService appAccessService;
    @Autowired private RpaQueueService rpaQueueService;
    @Autowired private RpaAssetService rpaAssetService;

    /**
     * 第三方部门列表
     */
    @GetMapping("list")
    @ApiOperation(value = "部门列表", notes = "部门列表")
    public ResultVo<PageResult<OrgDefInfo>> pageQuery(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,OapiPage page){
        log.info("第三方部门列表分页数据：");
        try {
            // Page number and size go to the service as-is. Each entity is then copied into an
            // OrgDefInfo, and the total is kept from the service result.
            PageResult<OapiOrgDef> result =  orgDefService.oApiOrgList(page.getPage(),page.getSize());
            PageResult<OrgDefInfo> relResult = new PageResult<>();
            relResult.setTotal(result.getTotal());
            List<OrgDefInfo> voList = new ArrayList<>();
            relResult.setItems(voList);
            List<OapiOrgDef> defList = result.getItems();
            // A null item list yields an empty page that still carries the service's total, not an
            // error.
            if (null != defList){
                for (OapiOrgDef def:defList){
                    OrgDefInfo info = new OrgDefInfo();
                    BeanUtils.copyProperties(def,info);
                    voList.add(info);
                }
            }
            return ResultVo.ok(relResult);
        }catch (Exception e){
            // Any failure is logged and answered with a generic error, so callers cannot tell a
            // bad page argument from a database fault.
            log.warn(e);
            return ResultVo.error();
        }
    }

    @PostMapping(value = "addOrg")
    @ApiOperation(value = "新增部门", notes = "新增部门")
    public ResultVo<String> addOrg(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,@RequestBody OrgDefAddVo orgDefAddVo){
        log.info("第三方部门新增：");
        try {
            // Only these five request fields are taken. The source is fixed to "third", so the
            // uniqueness checks below stay within third-party departments.
            OapiOrgDef orgDef = new OapiOrgDef();
            orgDef.setCurCode(orgDefAddVo.getCurCode());
            orgDef.setParentOrgCode(orgDefAddVo.getParentOrgCode());
            orgDef.setCurName(orgDefAddVo.getCurName());
            orgDef.setOrgPos(orgDefAddVo.getOrgPos());
            orgDef.setDescription(orgDefAddVo.getDescription());
            orgDef.setOrgSource("third");
            // The raw parent code is kept because ORG_CODE is later built from it, after orgDef's
            // own parent code has been replaced by the parent row's stored code.
            String parentOrgCode = orgDef.getParentOrgCode();
            // Checks run in a fixed order: parent code, own code and own name must be non-blank,
            // then the name must be 2 to 30 characters, then the code format. The first failing
            // rule decides the error returned.
            if (StringUtils.isBlank(orgDef.getParentOrgCode())){
                return ResultVo.error(ResultStatus.ORG_PARENTORGID_ISNOT_NULL);
            }
            if (StringUtils.isBlank(orgDef.getCurCode())){
                return ResultVo.error(ResultStatus.ORG_CURCODE_ISNOT_NULL);
            }
            if (StringUtils.isBlank(orgDef.getCurName())){
                return ResultVo.error(ResultStatus.ORG_CURNAME_ISNOT_NULL);
            }

        /// ----------------------当前部门--------------------------------
            if (orgDef.getCurName().length()<2 || orgDef.getCurName().length()>30){
                return ResultVo.error(ResultStatus.ORG_NAME_LENGTH);
            }
            // The own code must be 2 to 5 ASCII letters or digits; "HR" and "A01" pass, while "H"
            // and "HR-1" fail.
            Pattern pattern = Pattern.compile("^[0-9A-Za-z]{2,5}$");
            Matcher matcher = pattern.matcher(orgDef.getCurCode());
            boolean flag = matcher.matches();
            if (!flag){
                return ResultVo.error(ResultStatus.ORG_TEST_CODE);
            }
            // A missing display position defaults to 1.
            if (null == orgDef.getOrgPos()){
                orgDef.setOrgPos(1);
            }

            // A description, when present, may be at most 200 characters long.
            if (StringUtils.isNotEmpty(orgDef.getDescription())){
                if (orgDef.getDescription().length()>200 || orgDef.getDescription().length()<0){
                    return ResultVo.error(ResultStatus.ORG_DESC_LENGTH);
                }
            }

            /*----------------------上一级部门-------------------------------*/
            QueryWrapper<OapiOrgDef> queryWrapperPar = new QueryWrapper<>();
            // The parent must already exist with exactly this ORG_CODE, and "limit 1" makes the
            // query return at most one row.
            queryWrapperPar.eq("ORG_CODE",orgDef.getParentOrgCode());
            queryWrapperPar.last("limit 1");
            OapiOrgDef orgDefPar = orgDefService.getOne(queryWrapperPar);
            // Without a parent row the composite fields below cannot be built, so the request
            // fails here. Otherwise, for parent code "-01-", own code "HR", parent name "Head-"
            // and own name "Sales", they become ORG_CODE "-01-HR-" and ORG_NAME "Head-Sales-".
            if (null == orgDefPar){
                return ResultVo.error(ResultStatus.ORG_PARCODE_EXISTS);
            }
            /*----------------------组合字段-------------------------------*/
            //拼接编号
            orgDef.setOrgCode(parentOrgCode+orgDef.getCurCode()+"-");
            //拼接部门名称
            orgDef.setOrgName(orgDefPar.getOrgName()+orgDef.getCurName()+"-");
            //上一级部门id
            orgDef.setParentOrgId(orgDefPar.getId());
            //上一级部门code
            orgDef.setParentOrgCode(orgDefPar.getOrgCode());
            //上一级部门名称
            orgDef.setParentOrgName(orgDefPar.getOrgName());

            QueryWrapper<OapiOrgDef> queryWrapper = new QueryWrapper<>();
            // Stored own codes carry surrounding dashes (see the save step), so the lookup wraps
            // the new code the same way. Uniqueness is checked per parent, among third-party rows
            // only.
            queryWrapper.eq("CUR_CODE","-"+orgDef.getCurCode()+"-");
            queryWrapper.eq("ORG_SOURCE","third");
            queryWrapper.eq("PARENT_ORG_CODE",orgDef.getParentOrgCode());
            queryWrapper.last("limit 1");
            OapiOrgDef orgDefOne = orgDefService.getOne(queryWrapper);
            if (null != orgDefOne){
                return ResultVo.error(ResultStatus.ORG_DEPARTMENT_NUMBER_ALREADY_EXISTS);
            }
            /*----------------------部门名称唯一-------------------------------*/
            QueryWrapper<OapiOrgDef> queryWrapperByName = new QueryWrapper<>();
            // Own names are stored without dashes and must likewise be unique among third-party
            // siblings.
            queryWrapperByName.eq("CUR_NAME",orgDef.getCurName());
            queryWrapperByName.eq("ORG_SOURCE","third");
            queryWrapperByName.eq("PARENT_ORG_CODE",orgDef.getParentOrgCode());
            queryWrapperByName.last("limit 1");
            OapiOrgDef orgDefOneByName = orgDefService.getOne(queryWrapperByName);
            if (null != orgDefOneByName){
                return ResultVo.error(ResultStatus.ORG_CURNAME_EXISTS);
            }
            //时间
            Timestamp now = DateUtils.getTimestamp();
            // At insert, creation and modification share one timestamp.
            orgDef.setCreateTime(now);
            orgDef.setModifyTime(now);

            // The own code is wrapped only now, after the regex check and the ORG_CODE composition
            // have used the bare value; "HR" is stored as "-HR-".
            orgDef.setCurCode("-"+orgDef.getCurCode()+"-");
            // Two writes are needed because the id used in CUR_PARENT_ID is known only after save.
            // With parent id 3 and new id 17, the second write stores "3-17".
            boolean rel = orgDefService.save(orgDef);
            if (rel){
                if (StringUtils.isEmpty(parentOrgCode)){
                    orgDef.setCurParentId(orgDef.getParentOrgId()+"");
                }else {
                    orgDef.setCurParentId(orgDef.getParentOrgId()+"-"+orgDef.getId());
                }
                orgDefService.updateById(orgDef);
                return ResultVo.ok();
            }
            return ResultVo.error();
        }catch (Exception e){
            log.warn(e);
            return ResultVo.error();
        }
    }

    /**
     * 修改部门
     */
    @PutMapping(value = "editOrgDef")
    @ApiOperation(value = "修改部门", notes = "修改部门")
    public ResultVo<String> editOrgDef(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                          @RequestBody OrgDefEditVo orgDefEditVo) {
        Long id = orgDefEditVo.getId();
        String curName = orgDefEditVo.getCurName();
        Integer orgPos = orgDefEditVo.getOrgPos();
        String description = orgDefEditVo.getDescription();
        // Only the own name, position and description can change here. Code and parent are never
        // touched, so the ORG_CODE prefixes of the subtree stay as they were.
        OapiOrgDef orgDefById = orgDefService.getById(id);
        if (null == orgDefById){
            return ResultVo.error(ResultStatus.ORG_ID_NOT_EXIST);
        }
        // At least one of the three editable fields must be supplied; a request carrying none of
        // them is rejected.
        if (StringUtils.isEmpty(curName) && null == orgPos && StringUtils.isEmpty(description)){
            return ResultVo.error(ResultStatus.ORG_ONE_EXISTS);
        }else{
            if (StringUtils.isNotEmpty(description)){
                if (description.length()>200 || description.length()<0){
                    return ResultVo.error(ResultStatus.ORG_DESC_LENGTH);
                }
            }
            // The old own name and old full name are captured before any setter runs, because the
            // descendant rewrite after the update needs both.
            String oldName = orgDefById.getCurName();
            String oldOrgName = orgDefById.getOrgName();
            if (StringUtils.isNotEmpty(curName)){
                QueryWrapper<OapiOrgDef> queryWrapper = new QueryWrapper<>();
                // Name uniqueness is checked among siblings sharing the parent id. A match on the
                // department itself is allowed, so resubmitting the current name succeeds.
                queryWrapper.eq("PARENT_ORG_ID",orgDefById.getParentOrgId());
                queryWrapper.eq("CUR_NAME",curName);
                List<OapiOrgDef> list = orgDefService.list(queryWrapper);
                if (!list.isEmpty()){
                    if (!list.get(0).getId().equals(orgDefById.getId())){
                        return ResultVo.error(ResultStatus.ORG_NAME_IS_EXISTS);
                    }
                }
                orgDefById.setCurName(curName);
                /*----------------------orgName-------------------------------*/
                orgDefById.setOrgName(orgDefById.getOrgName().replace(orgDefById.getCurName(),curName));
            }
            /*----------------------部门简介-------------------------------*/
            orgDefById.setDescription(description);
            /*----------------------部门显示位置-------------------------------*/
            if (null != orgPos ) {
                orgDefById.setOrgPos(orgPos);
            }

            boolean b = orgDefService.updateById(orgDefById);
            if (b){
                if (StringUtils.isNotEmpty(curName)){
                    QueryWrapper<OapiOrgDef> query = new QueryWrapper<>();
                    // A prefix match on this department's ORG_CODE selects the department and
                    // every descendant, because each child's code starts with its parent's code.
                    query.likeRight("ORG_CODE",orgDefById.getOrgCode());
                    List<OapiOrgDef> orgDefList = orgDefService.list(query);
                    // This replaces the last segment of the old full name. For old full name
                    // "Head-Sales-" and old own name "Sales", the first 11-5-1 = 5 characters
                    // "Head-" are kept, and renaming to "Market" gives "Head-Market-".
                    String newOrgName = oldOrgName.substring(0, oldOrgName.length() - oldName.length() - 1) + curName + "-";
                    for (OapiOrgDef orgDef:orgDefList){
                        /*--------------------上级部门名称---------------------*/
                        if (StringUtils.isNotEmpty(orgDef.getParentOrgName()) && orgDef.getParentOrgName().startsWith(oldOrgName)){
                            // Only the old prefix is swapped, so a parent name of
                            // "Head-Sales-East-" becomes "Head-Market-East-" and the remainder is
                            // kept.
                            orgDef.setParentOrgName(newOrgName + orgDef.getParentOrgName().substring(oldOrgName.length()));
                        }
                        /*--------------------部门名称---------------------*/
                        if (orgDef.getOrgName().startsWith(oldOrgName)){
                            // Full names get the same prefix swap. Rows whose name does not start
                            // with the old full name are saved with it unchanged.
                            orgDef.setOrgName(newOrgName + orgDef.getOrgName().substring(oldOrgName.length()));
                        }
                        // The result of each per-row update is not consulted, so the call reports
                        // success once the department itself has been updated.
                        orgDefService.updateById(orgDef);
                    }
                }
                return ResultVo.ok();
            }
            return ResultVo.error();
        }
    }

    /**
     * 删除部门
     */
    @DeleteMapping(value = "delOrgDef")
    @ApiOperation(value = "删除部门", notes = "删除部门")
    public ResultVo<String> delOrgDef(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                         @ApiParam(value = "部门id") @RequestParam(required = true) Long id) {
        if (null == id){
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        OapiOrgDef orgDefById = orgDefService.getById(id);
        if (null == orgDefById){
            return ResultVo.error(ResultStatus.ORG_ID_NOT_EXIST);
        }
        QueryWrapper<OapiOrgDef> queryWrapperOrg = new QueryWrapper<>();
        // This prefix wrapper selects the department and all its descendants. It is reused by
        // remove at the end, so removal runs on the same condition the checks ran against.
        queryWrapperOrg.likeRight("ORG_CODE",orgDefById.getOrgCode());
        List<OapiOrgDef> list = orgDefService.list(queryWrapperOrg);
        boolean flag = false;
        StringBuffer sf = new StringBuffer();
        // Every department in the subtree is checked against every kind of dependent data. All
        // findings are collected instead of stopping at the first, so one response lists them all.
        for (OapiOrgDef orgDef:list){
            String orgCodeBy = orgDef.getOrgCode();
            Long count;
            QueryWrapper<OapiUser> queryWrapperUser = new QueryWrapper<>();
            queryWrapperUser.eq("ORG_CODE",orgCodeBy);
            count = userService.count(queryWrapperUser);
            /*----------------------用户-------------------------------*/
            if (count>0){
                flag = true;
                sf.append(orgDef.getCurName()+"下有"+count+"个用户,请先删除关联数据,");
            }
            /*----------------------流程-------------------------------*/
            QueryWrapper<OapiProcesses> queryWrapperPro = new QueryWrapper<>();
            queryWrapperPro.eq("ORG_CODE",orgCodeBy);
            count = processesService.count(queryWrapperPro);
            if (count>0){
                flag = true;
                sf.append(orgDef.getCurName()+"下有"+count+"个流程,请先删除关联数据,");
            }
            /*----------------------机器人-------------------------------*/
            QueryWrapper<CdaAgent> queryWrapperCdaRobot = new QueryWrapper<>();
            queryWrapperCdaRobot.eq("ORG_CODE",orgCodeBy);
            // Robots count both the "robot" and "scenes" agent types, while studio agents are
            // counted separately below.
            queryWrapperCdaRobot.in("AGENT_TYPE", "robot","scenes");
            count = cdaAgentService.count(queryWrapperCdaRobot);
            if (count>0){
                flag = true;
                sf.append(orgDef.getCurName()+"下有"+count+"个机器人,请先删除关联数据,");
            }
            /*----------------------设计器-------------------------------*/
            QueryWrapper<CdaAgent> queryWrapperCdaStudio = new QueryWrapper<>();
            queryWrapperCdaStudio.eq("ORG_CODE",orgCodeBy);
            queryWrapperCdaStudio.eq("AGENT_TYPE","studio");
            count = cdaAgentService.count(queryWrapperCdaStudio);
            if (count>0){
                flag = true;
                sf.append(orgDef.getCurName()+"下有"+count+"个设计器,请先删除关联数据,");
            }
            /*----------------------第三方应用-------------------------------*/
            QueryWrapper<AppAccess> queryAccess = new QueryWrapper<>();
            queryAccess.eq("ORG_CODE",orgCodeBy);
            count = appAccessService.count(queryAccess);
            if (count>0){
                flag = true;
                sf.append(orgDef.getCurName()+"下有"+count+"个第三方应用,请先删除关联数据,");
            }
            /*----------------------变量-------------------------------*/
            QueryWrapper<RpaAsset> queryAsset = new QueryWrapper<>();
            queryAsset.eq("ORG_CODE",orgCodeBy);
            count = rpaAssetService.count(queryAsset);
            if (count>0){
                flag = true;
                sf.append(orgDef.getCurName()+"下有"+count+"个变量,请先删除关联数据,");
            }
            /*----------------------任务数据表-------------------------------*/
            QueryWrapper<RpaQueue> queryQueue = new QueryWrapper<>();
            queryQueue.eq("ORG_CODE",orgCodeBy);
            count = rpaQueueService.count(queryQueue);
            if (count>0){
                flag = true;
                sf.append(orgDef.getCurName()+"下有"+count+"个任务数据,请先删除关联数据,");
            }
        }
        if (flag){
            // Each message ends with a comma, and dropping the last character removes the trailing
            // one. A true flag guarantees the buffer is non-empty.
            return ResultVo.error(sf.substring(0,sf.length()-1));
        }
        // Only when no dependent rows were found anywhere in the subtree are all the matched
        // departments removed, in one call.
        orgDefService.remove(queryWrapperOrg);
        return ResultVo.ok();
    }
}
