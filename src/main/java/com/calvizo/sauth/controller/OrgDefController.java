/*
 * Exposes REST endpoints for a department tree: listing, create, edit, delete, detail, and Excel
 * export and import. Each department row keeps a short code and name (curCode, curName), full
 * dash-joined paths (orgCode, orgName) built from its parent, the parent's id, code and name, and
 * a dash-joined chain of ids (curParentId). Create and import compute those paths from the parent
 * before saving. Because of this, children depend on the parent's stored orgCode and orgName. Edit
 * rewrites the name paths of returned sub-departments. Delete uses orgCode prefixes to reach
 * sub-departments and refuses while any users, processes, agents, apps, assets or queues still
 * carry one of their codes.
 */
package com.calvizo.sauth.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.operationLog.OperateLog;
import com.calvizo.common.util.excel.ExcelData;
import com.calvizo.common.util.excel.ExcelUtil;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.RpaAsset;
import com.calvizo.rpa.model.RpaQueue;
import com.calvizo.rpa.model.vo.QueryIdsVo;
import com.calvizo.rpa.service.CdaAgentService;
import com.calvizo.rpa.service.ProcessScheduleService;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.RpaAssetService;
import com.calvizo.rpa.service.RpaLibraryService;
import com.calvizo.rpa.service.RpaQueueService;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.OrgDefVo;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sauth.service.OrgDefService;
import com.calvizo.sauth.service.UserService;
import com.calvizo.sso.model.AppAccess;
import com.calvizo.sys.service.impl.AppAccessServiceImpl;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Endpoints are served under the sauth API prefix plus "orgdept". findUserInToken, addDesc and log
 * are inherited from PageController.
 */
@Api(tags = "系统部门管理")
@RestController
@RequestMapping("/${apiprefix-sauth}/orgdept")
public class OrgDefController extends PageController {

    @Autowired
    private OrgDefService orgDefService;
    /**
     * userService and the process, agent, app-access, asset and queue services below are read only
     * by delOrgDef, which counts rows still tied to an org code.
     */
    @Autowired
    private UserService userService;
    @Autowired
    private ProcessScheduleService processScheduleService;
    @Autowired
    private RpaQueueService rpaQueueService;
    @Autowired
    private RpaAssetService rpaAssetService;
    @Autowired
    private ProcessesService processesService;
    @Autowired
    private CdaAgentService cdaAgentService;
    @Autowired
    private AppAccessServiceImpl appAccessService;
    @Autowired
    private RpaLibraryService rpaLibraryService;

    @PostMapping("tree")
    @ApiOperation(value = "查出所有部门", notes = "查出所有部门")
    public ResultVo<List<OrgDef>> queryOrgDefTreeList(@RequestHeader(value = "accesstoken", required = true) String accessToken, OrgDef orgDef) {
        try {
            UserDetailsVo userVo = findUserInToken(accessToken);
            if(null==userVo){
                return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
            }
            String loginUserName = userVo.getUserName();
            String loginUserOrgCode = userVo.getOrgCode();
            List<OrgDef> list = orgDefService.queryTreeList(loginUserName,loginUserOrgCode,orgDef);
            return ResultVo.ok(list);
        } catch (Exception e) {
            // Any failure while building the tree is logged and reported as a generic error, not
            // rethrown.
            log.warn(e.getMessage(), e);
            return ResultVo.error();
        }
    }

    // 部门列表

    @GetMapping("orgDefList")
    @ApiOperation(value = "部门列表", notes = "部门列表")
    public ResultVo<PageResult<OrgDef>> queryOrgDefList(@RequestHeader(value = "accesstoken", required = true) String accessToken, OrgDefVo orgDef) {
        UserDetailsVo userVo = findUserInToken(accessToken);
        if(null==userVo){
            return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
        }
        String loginUserName = userVo.getUserName();
        String loginUserOrgCode = userVo.getOrgCode();
        PageResult<OrgDef> list = orgDefService.queryOrgDefList(loginUserName,loginUserOrgCode,orgDef);
        return ResultVo.ok(list);
    }
    @PostMapping("orgDefList")
    @ApiOperation(value = "部门列表", notes = "部门列表")
    public ResultVo<PageResult<OrgDef>> queryOrgDefListPost(@RequestHeader(value = "accesstoken", required = true) String accessToken, @RequestBody OrgDefVo orgDef) {
        UserDetailsVo userVo = findUserInToken(accessToken);
        if(null==userVo){
            return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
        }
        String loginUserName = userVo.getUserName();
        String loginUserOrgCode = userVo.getOrgCode();
        PageResult<OrgDef> list = orgDefService.queryOrgDefList(loginUserName,loginUserOrgCode,orgDef);
        return ResultVo.ok(list);
    }

    @GetMapping("initOrgDef")
    @ApiOperation(value = "初始化部门列表", notes = "初始化部门列表")
    public ResultVo<PageResult<OrgDef>> initOrgDef() {
        orgDefService.initOrgDef();
        return ResultVo.ok();
    }

    @PostMapping
    @ApiOperation(value = "新增部门", notes = "新增部门")
    @OperateLog(module = OperateLog.Module.ORG_DEF,type = OperateLog.Type.CREATE)
    public ResultVo<?> addOrgDef(@RequestHeader(value = "accesstoken", required = true) String accessToken, OrgDef orgDef) {
        try {
            OrgDef query = new OrgDef();
            // Stored curCodes are wrapped in dashes (see step at 209), so the lookup wraps too:
            // input "IT" is searched as "-IT-" under the given parent id.
            query.setCurCode("-"+orgDef.getCurCode()+"-");
            query.setParentOrgId(orgDef.getParentOrgId());
            OrgDef orgByCurCode;
            UserDetailsVo userVo = findUserInToken(accessToken);
            // A token without a user makes userVo null, and the resulting exception ends in
            // ORG_SAVE_ERR.
            String userName = userVo.getUserName();
            // Only the user named "admin" may create a top-level department (parentOrgId 0); a
            // null parent id passes here and is rejected further down.
            if (!userName.equals("admin")){
                if (null != orgDef.getParentOrgId() && orgDef.getParentOrgId()==0){
                   return ResultVo.error(ResultStatus.ORG_SUPER_ADMIN_ADD);
                }
            }

            if (StringUtils.isBlank(orgDef.getCurCode())) {
                return ResultVo.error(ResultStatus.ORG_CURCODE_ISNOT_NULL);
            }

            // 正则表达式 只能0-9A-Za-z长度在2-5位
            String regex = "^[0-9A-Za-z]{2,5}$";
            // Example: "IT" and "HR01" match; "A" (too short), "ABCDEF" (too long) and "IT-1"
            // (dash) are rejected with ORG_TEST_CODE.
            Pattern pattern = Pattern.compile(regex);
            // 现在创建 matcher 对象
            Matcher matcher = pattern.matcher(orgDef.getCurCode());
            boolean flag = matcher.matches();
            if (!flag) {
                return ResultVo.error(ResultStatus.ORG_TEST_CODE);
            }

            if (StringUtils.isBlank(orgDef.getCurName())) {
                return ResultVo.error(ResultStatus.ORG_CURNAME_ISNOT_NULL);
            }
            // The log description is set before the remaining checks, so it already names the
            // department when a later check rejects it.
            addDesc(OperateLog.Desc.NEW_ORG.getDesc(),orgDef.getCurName());
            if (null == orgDef.getParentOrgId()) {
                return ResultVo.error(ResultStatus.ORG_PARENTORGID_ISNOT_NULL);
            }
            // A missing sort position defaults to 0.
            if (null == orgDef.getOrgPos()) {
                orgDef.setOrgPos(0);
            }

            // 判断部门编号是否存在
            orgByCurCode = orgDefService.getOrgByCurCode(query);
          // The query still carries the parent id, so the name lookup that follows is also made
          // with that parent id set alongside the name.
          if (null != orgByCurCode) {
                return ResultVo.error(ResultStatus.ORG_DEPARTMENT_NUMBER_ALREADY_EXISTS);
           }
            // 判断部门名称是否存在
            query.setCurCode(null);
            query.setCurName(orgDef.getCurName());
            orgByCurCode = orgDefService.getOrgByCurCode(query);
            if (null != orgByCurCode) {
                return ResultVo.error(ResultStatus.ORG_CURNAME_EXISTS);
            }

            OrgDef orgDefById=null;
            // Parent id 0 marks a root department, so no parent is loaded and orgDefById stays
            // null.
            if (orgDef.getParentOrgId() != 0) {
                orgDefById = orgDefService.getById(orgDef.getParentOrgId());
                if (orgDefById == null) {
                    return ResultVo.error(ResultStatus.ORG_SUPERIOR_DEPARTMENT_ID_DOES_NOT_EXIST);
                }
            }

            // Root paths are just the wrapped values; under a parent they extend its paths.
            // Example: parent orgCode "-HQ-" and curCode "IT" give "-HQ-IT-"; parent orgName
            // "-Head-" and curName "Tech" give "-Head-Tech-".
            orgDef.setOrgCode("-"+orgDef.getCurCode()+"-");
            orgDef.setOrgName("-"+orgDef.getCurName()+"-");
            if(null!=orgDefById){
                orgDef.setParentOrgName(orgDefById.getOrgName());
                orgDef.setParentOrgCode(orgDefById.getOrgCode());
                orgDef.setOrgCode(orgDefById.getOrgCode()+orgDef.getCurCode()+"-");
              orgDef.setOrgName(orgDefById.getOrgName()+orgDef.getCurName()+"-");
          }
          // The code is wrapped only after the path was built from the bare value, so the stored
          // curCode becomes "-IT-"; curName stays bare.
          orgDef.setCurCode("-"+orgDef.getCurCode()+"-");
            // 设置创建时间和修改时间
            orgDef.setCurName(orgDef.getCurName());
            Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
            orgDef.setCreateTime(now);
            orgDef.setModifyTime(now);
            orgDef.setOrgSource("sys");

            // Second name check, by name within the parent's orgCode; for a root parentOrgCode is
            // still null here.
            if(orgDefService.duplicateName(orgDef.getCurName(),orgDef.getParentOrgCode())){
               return ResultVo.error(ResultStatus.ORG_NAME_DUPLICATE);
            }

            // The generated id only exists after the first save, which is why curParentId needs
            // the follow-up updateById. Example: parent chain "1-5" and new id 9 give "1-5-9"; a
            // root with id 9 gets "9". A parent whose chain is null contributes only its own id.
            if (orgDefService.save(orgDef)) {
             //给CurParentId赋值
                if(null!=orgDefById){
                   orgDef.setCurParentId(null==orgDefById.getCurParentId()?orgDefById.getId()+"":orgDefById.getCurParentId()+"-"+orgDef.getId());
                } else {
                    orgDef.setCurParentId(orgDef.getId()+"");
                }
                orgDefService.updateById(orgDef);
                return ResultVo.ok(orgDef);
            } else {
                return ResultVo.error(ResultStatus.ORG_SAVE_ERR);
            }
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return ResultVo.error(ResultStatus.ORG_SAVE_ERR);
        }
    }

    @PostMapping("edit")
    @ApiOperation(value = "修改部门", notes = "修改部门")
    @OperateLog(module = OperateLog.Module.ORG_DEF,type = OperateLog.Type.MODIFY)
    public ResultVo<?> editOrgDef(@RequestBody OrgDef orgDef) {
        try {
            OrgDef query = new OrgDef();
            OrgDef orgByCurCode = orgDefService.getById(orgDef.getId());
            // A request without a name falls back to the stored one, so it counts as unchanged and
            // is logged with MODIFY_ORG.
            if(orgDef.getCurName()==null && null != orgByCurCode){
                orgDef.setCurName(orgByCurCode.getCurName());
            }
            if (null == orgByCurCode) {
                return ResultVo.error(ResultStatus.ORG_ID_NOT_EXIST);
            } else if(orgByCurCode.getCurName().equals(orgDef.getCurName())){
                addDesc(OperateLog.Desc.MODIFY_ORG.getDesc(),orgByCurCode.getCurName());
            }else{
                addDesc(OperateLog.Desc.DEF_MODIFY.getDesc(),orgByCurCode.getCurName(),orgDef.getCurName());
            }

            // 保存原来的部门名称
            String oldOrgName = orgByCurCode.getOrgName();

            //排序可能为空
           if(null!=orgDef.getOrgPos()){
              orgByCurCode.setOrgPos(orgDef.getOrgPos());
          }

            //根据父部门orgId查出父部门
            OrgDef byId = orgDefService.getById(orgByCurCode.getParentOrgId());

            if (StringUtils.isNotBlank(orgDef.getCurName())) {
                orgByCurCode.setCurName(orgDef.getCurName());
                // 修改机构全称
                if (null != byId) {
                    // Example: parent orgName "-HQ-" and new name "Tech" give "-HQ-Tech-".
                    orgByCurCode.setOrgName(byId.getOrgName() + orgDef.getCurName()+"-");
                } else {
                    orgByCurCode.setOrgName("-" + orgDef.getCurName() + "-");
                }

                // 判断修改部门名称是否存在
                if(orgDefService.duplicateDefName(orgDef.getCurName(),orgByCurCode.getParentOrgCode(),orgDef.getId())){
                   return ResultVo.error(ResultStatus.ORG_NAME_DUPLICATE);
                }
                //根据部门的orgCode查询出所有父部门为此部门的orgNames到list
                query.setOrgCode(orgByCurCode.getOrgCode());
                // The service returns records for this orgCode; each one whose orgName or
                // parentOrgName begins with the old full name gets that prefix replaced.
                List<OrgDef> orgListByOrgName = orgDefService.getOrgListByOrgName(query);

                if (!orgListByOrgName.isEmpty()) {
                    for (OrgDef orgDef1 : orgListByOrgName) {
                        //往父部门和orgNames设置 新部门名称
                        if (StringUtils.isNotBlank(orgDef1.getParentOrgName()) && orgDef1.getParentOrgName().startsWith(oldOrgName)) {
                            // Example: old "-HQ-IT-" renamed to "-HQ-Tech-" turns "-HQ-IT-Ops-"
                            // into "-HQ-Tech-Ops-" by keeping everything after the old prefix's
                            // length.
                            orgDef1.setParentOrgName(orgByCurCode.getOrgName() + orgDef1.getParentOrgName().substring(oldOrgName.length()));
                        }
                       if (orgDef1.getOrgName().startsWith(oldOrgName)) {
                           orgDef1.setOrgName(orgByCurCode.getOrgName() + orgDef1.getOrgName().substring(oldOrgName.length()));
                       }
                        // Each returned record is saved on its own, before this department's own
                        // update below.
                        orgDefService.updateById(orgDef1);
                   }
                }
            }
            if (StringUtils.isNotBlank(orgDef.getDescription())) {
                orgByCurCode.setDescription(orgDef.getDescription());
            }

            // 设置修改时间
            orgByCurCode.setModifyTime(new Timestamp(Calendar.getInstance().getTimeInMillis()));

            // 判断修改部门名称是否存在
            if(orgDefService.duplicateDefName(orgDef.getCurName(),orgByCurCode.getParentOrgCode(),orgDef.getId())){
               return ResultVo.error(ResultStatus.ORG_NAME_DUPLICATE);
            }
            // The duplicate check above runs for every edit, including ones that keep the name; it
            // passes the department's own id as its third argument.
            if (orgDefService.updateById(orgByCurCode)) {
                return ResultVo.ok(orgByCurCode);
            } else {
                return ResultVo.error(ResultStatus.ORG_EDIT_ERR);
            }
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return ResultVo.error(ResultStatus.ORG_EDIT_ERR);
        }
    }

    @PostMapping("/del")
    @ApiOperation(value = "删除部门", notes = "删除部门")
    @OperateLog(module = OperateLog.Module.ORG_DEF,type = OperateLog.Type.DELETE)
    public ResultVo<?> delOrgDef(@RequestBody QueryIdsVo queryIdsVo) {
        String ids = queryIdsVo.getIds();
        if(StringUtils.isBlank(ids)){
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        boolean flag=false;
        StringBuffer sf= new StringBuffer();
        // Each part must parse as a Long; a non-numeric part throws NumberFormatException, which
        // this method does not catch.
        String[] idStrArr = ids.split(",");
        List<Long> idList =new ArrayList<>();
        //如果只删除一个
        if(idStrArr.length==1){
            //ids转为数字数组
            for(String idDtr:idStrArr){
                Long id= Long.valueOf(idDtr);
                OrgDef orgDefOne = orgDefService.getById(id);
                if (orgDefOne != null) {
                    // With one id the log names the department; with several only the count is
                    // logged, e.g. "3,7" logs 2.
                    addDesc(OperateLog.Desc.DELETE_ORG.getDesc(),orgDefOne.getCurName());
                }
            }
        }else{
            addDesc(OperateLog.Desc.BATCH_DELETE_ORG.getDesc(),idStrArr.length);
        }
        for(String idStr:idStrArr){
            Long id= Long.valueOf(idStr);
            OrgDef orgDefOne = orgDefService.getById(id);
            if (orgDefOne == null) {
                // An id with no record stops the request before any deletion.
                return ResultVo.error(ResultStatus.ORG_ID_NOT_EXIST);
            }
            //根据删除部门orgcode查询本部门以及子部门
            QueryWrapper<OrgDef> queryWrapperOrg=new QueryWrapper<>();
            // likeRight yields ORG_CODE LIKE 'prefix%', so "-HQ-" matches the department itself
            // and every path beneath it, such as "-HQ-IT-".
            queryWrapperOrg.likeRight("ORG_CODE",orgDefOne.getOrgCode());
            List<OrgDef> list = orgDefService.list(queryWrapperOrg);

            for(OrgDef orgDef:list) {
                // 根据子部门查是否有个人
                String orgCode = orgDef.getOrgCode();
                QueryWrapper<User> queryWrapperUser=new QueryWrapper<>();
                queryWrapperUser.eq("ORG_CODE",orgCode);
                // Users are matched on the exact orgCode of each department in the subtree; the
                // later counts use the same key.
                Long count = userService.count(queryWrapperUser);
                if(count > 0){
                    flag = true;
                    sf.append(count + ResultStatus.OGF_INDIVIDUAL_USER.getMsg());
                }
                //根据子部门查是否有流程
                QueryWrapper<Processes> queryWrapperPro=new QueryWrapper<>();
                queryWrapperPro.eq("ORG_CODE",orgCode);
                count = processesService.count(queryWrapperPro);
                if(count > 0){
                    flag = true;
                    sf.append(count + ResultStatus.OGF_INDIVIDUAL_PROC.getMsg());
                }
                //根据子部门查是否有真实机器人
                QueryWrapper<CdaAgent> queryWrapperCdaRobot=new QueryWrapper<>();
                queryWrapperCdaRobot.eq("ORG_CODE",orgCode);
                // Runtime agents are those of type "robot" or "scenes"; "studio" agents are
                // counted separately below.
                queryWrapperCdaRobot.in("AGENT_TYPE", new Object[] {"robot", "scenes"});
                count = cdaAgentService.count(queryWrapperCdaRobot);
                if(count > 0){
                    flag = true;
                    sf.append(count + ResultStatus.OGF_INDIVIDUAL_ROBOT.getMsg());
                }
                //根据子部门查是否有设计机器人
                QueryWrapper<CdaAgent> queryWrapperCdaStudio=new QueryWrapper<>();
                queryWrapperCdaStudio.eq("ORG_CODE",orgCode);
                queryWrapperCdaStudio.eq("AGENT_TYPE","studio");
                count = cdaAgentService.count(queryWrapperCdaStudio);
                if(count > 0){
                    flag = true;
                    sf.append(count + ResultStatus.OGF_INDIVIDUAL_STUDIO.getMsg());
                }
                //根据子部门查是否有应用
                QueryWrapper<AppAccess> queryAccess=new QueryWrapper<>();
                queryAccess.eq("ORG_CODE",orgCode);
                count = appAccessService.count(queryAccess);
                if(count > 0){
                    flag = true;
                    sf.append(count + ResultStatus.OGF_INDIVIDUAL_APP.getMsg());
                }
                //根据子部门查是否有资产
                QueryWrapper<RpaAsset> queryAsset=new QueryWrapper<>();
                queryAsset.eq("ORG_CODE",orgCode);
                count = rpaAssetService.count(queryAsset);
                if(count > 0){
                    flag = true;
                    sf.append(count + ResultStatus.OGF_INDIVIDUAL_ASSET.getMsg());
                }
                //根据子部门查是否有作业队列
                QueryWrapper<RpaQueue> queryQueue=new QueryWrapper<>();
                queryQueue.eq("ORG_CODE",orgCode);
                count = rpaQueueService.count(queryQueue);
                if(count > 0){
                    flag = true;
                    sf.append(count + ResultStatus.OGF_INDIVIDUAL_QUEUE.getMsg());
                }
               //部门下存在关联数据时不让删除
                if(flag){
                    // The message joins the department name, each nonzero count with its label,
                    // and a closing text. Example: 3 users and 1 queue produce "3" plus the user
                    // label, then "1" plus the queue label.
                    return ResultVo.error( orgDef.getCurName()+ResultStatus.OGF_INDIVIDUAL_HAVE.getMsg()+sf.substring(0,sf.length())+ResultStatus.OGF_INDIVIDUAL_DELETE.getMsg());
                }
                // Ids collected here include sub-departments, so removing a parent also removes
                // its whole subtree.
                idList.add(orgDef.getId());
            }
        }
        // Runs only after every requested id and every sub-department passed all the checks.
        orgDefService.removeByIds(idList);
        return ResultVo.ok();
    }

    /**
     * 根据id查出部门详情
     *
     * @param id 部门id
     */
    @PostMapping("orgDetail")
    @ApiOperation(value = "查出部门详情", notes = "查出部门详情")
    public ResultVo<?> orgDefDetail(String id) {
        try {
            // The id arrives as a form parameter; a missing record or null field ends in the
            // generic error. Dashes are stripped for display, so stored "-IT-" is returned as
            // "IT", and any dash inside the name is removed as well.
            OrgDef orgDef = orgDefService.getById(id);
            // 部门名称去除符号
            orgDef.setCurName(orgDef.getCurName().replaceAll("-", ""));
            //部门编号去除符号
            orgDef.setCurCode(orgDef.getCurCode().replaceAll("-", ""));
            return ResultVo.ok(orgDef);
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return ResultVo.error();
        }
    }

    /**
     * 部门导出
     */
    @PostMapping("toExport")
    @ApiOperation(value = "部门导出", notes = "部门导出")
    @OperateLog(module = OperateLog.Module.ORG_DEF,type = OperateLog.Type.EXPORT)
    public void toExport(@RequestHeader(value = "accesstoken", required = true) String accessToken, HttpServletResponse response, OrgDef orgDef) {
        // Only orgName from the request is used as the export filter; scoping comes from the
        // caller's org code and user name.
        UserDetailsVo userVo = findUserInToken(accessToken);
        OrgDef org=new OrgDef();
        org.setOrgName(orgDef.getOrgName());
        String userOrgCode = userVo.getOrgCode();
        String loginUserName = userVo.getUserName();
        ExcelData data=new ExcelData();
        List<String> listTitle=new ArrayList<String>();
        listTitle.add(ResultStatus.EXPORT_OGF_NAME.getMsg());
        listTitle.add(ResultStatus.EXPORT_OGF_CODE.getMsg());
        listTitle.add(ResultStatus.EXPORT_OGF_SCODE.getMsg());
        listTitle.add(ResultStatus.EXPORT_OGF_SORT.getMsg());
        listTitle.add(ResultStatus.EXPORT_OGF_SOURCE.getMsg());
        listTitle.add(ResultStatus.EXPORT_OGF_DESC.getMsg());
        List<List<Object>> rows=new ArrayList<List<Object>>();
        // The export row count is logged, then one row per department is written in title order:
        // name, code, parent code, sort, source, description.
        List<OrgDef> orgDefs = orgDefService.toExport(org,userOrgCode,loginUserName);
        addDesc(OperateLog.Desc.EXPORT_ORG.getDesc(),orgDefs.size());
        for (OrgDef entity : orgDefs) {
            List<Object> list=new ArrayList<>();
            list.add(entity.getCurName());
            list.add(entity.getCurCode());
            list.add(entity.getParentOrgCode());
            list.add(entity.getOrgPos());
            // Source "sys" and any value other than "ad" are shown as 系统配置; only "ad" is shown as
            // AD域.
            list.add(entity.getOrgSource().equals("sys")?"系统配置":entity.getOrgSource().equals("ad")?"AD域":"系统配置");
            list.add(entity.getDescription());
            rows.add(list);
        }
        data.setName(ResultStatus.EXPORT_OGF_MANAGEMENT.getMsg());
        data.setTitles(listTitle);
        data.setTopName(ResultStatus.EXPORT_OGF_CONTENT.getMsg());
        data.setRows(rows);
        // The workbook is written straight to the servlet response with a fixed localized file
        // name plus ".xlsx".
        ExcelUtil.exportExcel(response,ResultStatus.EXPORT_OGF_DATA.getMsg()+".xlsx",data);
    }

    @PostMapping("impotExcel")
    @ApiOperation(value = "部门导入", notes = "部门导入")
    @OperateLog(module = OperateLog.Module.ORG_DEF,type = OperateLog.Type.IMPORT)
    public ResultVo<?> importExcel(@RequestBody MultipartFile file) {
        addDesc(OperateLog.Desc.IMPORT_ORG.getDesc());
        try {
            Map<String, Object> map = new HashMap<>();
            List<String> infoList = new ArrayList<>();
            int succCount = 0;
            int errCount = 0;
            if (null == file) {
                return ResultVo.error(ResultStatus.ORG_PLEASE_FILE);
            }
            Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
            String fileName = file.getOriginalFilename();
            // The file name is passed along with the stream, so the workbook type can follow its
            // extension.
            Workbook workbook = ExcelUtil.getWorkbookByInputStream(file.getInputStream(), fileName);
            int sheets = workbook.getNumberOfSheets();
            for (int i = 0; i < sheets; i++) {
                Sheet sheet = workbook.getSheetAt(i);
                // getLastRowNum is zero-based, so rows is the number of rows up to the last used
                // one.
                int rows = sheet.getLastRowNum() + 1;
                // Rows 0 and 1 are skipped as headings; messages number data rows from 1, so sheet
                // row index 2 is reported as row 1 (j-1).
                for (int j = 2; j < rows; j++) {
                    // true 代表没有错误提示
                    boolean flag = true;
                    String info = "";
                    OrgDef orgDef = new OrgDef();
                    Row row = sheet.getRow(j);
                    // Absent rows and rows without a first cell are skipped silently, with neither
                    // count changing; so are rows whose name is blank.
                    if (null == row || null == row.getCell(0)) {
                        continue;
                    }
                    Cell cell = row.getCell(0);
                    String curName = cell.getStringCellValue();
                    if (StringUtils.isNotBlank(curName)) {
                        List<OrgDef> orgCodeList = new ArrayList<>();
                        List<OrgDef> orgDefList = new ArrayList<>();
                        orgDef.setCurName(curName);
                        // Columns 1, 2 and 5 must exist on every named row; a missing cell throws,
                        // and the outer catch turns the whole import into ORG_IMPOTEXCEL_ERR after
                        // earlier rows were already saved.
                        orgDef.setCurCode(row.getCell(1).getStringCellValue());
                        orgDef.setParentOrgCode(row.getCell(2).getStringCellValue());
                        // A name that already exists under the given parent code is counted as an
                        // error with its row number and the row is skipped.
                        if(orgDefService.duplicateName(orgDef.getCurName(),orgDef.getParentOrgCode())){
                            errCount++;
                            infoList.add(ResultStatus.EXPORT_OGF_FIRST.getMsg()+(j-1)+ResultStatus.ORG_NAME_DUPLICATE.getMsg());
                            continue;
                        }
                        // 默认排序为1
                        orgDef.setOrgPos(null==row.getCell(3)?1:Integer.valueOf(new DataFormatter().formatCellValue(row.getCell(3)).trim()));
                        // Sort defaults to 1 when the cell is missing and is otherwise parsed from
                        // its displayed text; non-numeric text also aborts the whole import.
                        // Source maps 系统配置 to "sys" and AD域 to "ad"; a missing or other value
                        // becomes "sys".
                        orgDef.setOrgSource(null==row.getCell(4)?"sys":row.getCell(4).getStringCellValue().equals("系统配置")?"sys":row.getCell(4).getStringCellValue().equals("AD域")?"ad":"sys");
                        orgDef.setDescription(row.getCell(5).getStringCellValue());
                        // 设置创建时间和修改时间
                        orgDef.setCreateTime(now);
                        orgDef.setModifyTime(now);
                        orgDef.setOrgName("-" + orgDef.getCurName() + "-");
                        // A non-empty parent column must hold the parent's full orgCode.
                        // orgCodeList looks for an existing row with the same code and parent
                        // code; orgDefList resolves the parent itself.
                        if (StringUtils.isNotEmpty(row.getCell(2).getStringCellValue())) {
                            OrgDef entity = new OrgDef();
                            entity.setCurCode(row.getCell(1).getStringCellValue());
                            entity.setParentOrgCode(row.getCell(2).getStringCellValue());
                            orgCodeList = orgDefService.getOrgDefList(entity);
                            entity.setCurCode(null);
                            entity.setParentOrgCode(null);
                            entity.setOrgCode(row.getCell(2).getStringCellValue());
                            orgDefList = orgDefService.getOrgDefList(entity);
                            if (!orgDefList.isEmpty()) {
                                // The code cell holds the stored dash-wrapped curCode, as the
                                // export writes it; dropping its first character joins it to the
                                // parent path. Example: "-HQ-" and "-IT-" give "-HQ-IT-".
                                orgDef.setOrgCode(orgDefList.get(0).getOrgCode() + row.getCell(1).getStringCellValue().substring(1));
                                orgDef.setParentOrgId(orgDefList.get(0).getId());
                                orgDef.setParentOrgCode(orgDefList.get(0).getOrgCode());
                                orgDef.setParentOrgName(orgDefList.get(0).getOrgName());
                                orgDef.setOrgName(orgDefList.get(0).getOrgName()+orgDef.getCurName()+"-");
                            } else {
                                // An unknown parent marks the row failed; it is counted once below
                                // and its message added to infoList.
                                flag = false;
                                info = ResultStatus.EXPORT_OGF_FIRST.getMsg()+(j-1)+ResultStatus.EXPORT_OGF_IMPORT.getMsg();
                            }
                        } else {
                            // A root row keeps its wrapped code as orgCode (e.g. "-IT-"), takes
                            // parent id 0, and is matched against existing roots by curCode.
                            orgDef.setOrgCode(orgDef.getCurCode());
                            orgDef.setParentOrgId(0l);
                            OrgDef entity = new OrgDef();
                            entity.setCurCode(row.getCell(1).getStringCellValue());
                            entity.setParentOrgId(0l);
                            orgCodeList = orgDefService.getOrgDefList(entity);
                        }
                        if (flag) {
                            // A match makes this an update of the existing row under its id, with
                            // curParentId rebuilt from the parent's chain plus that id. Example:
                            // chain "1-5" and id 9 give "1-5-9".
                            if (!orgCodeList.isEmpty()) {
                                if (!orgDefList.isEmpty()) {
                                    orgDef.setCurParentId(orgDefList.get(0).getCurParentId() + "-" + orgCodeList.get(0).getId());
                                } else {
                                    orgDef.setCurParentId(orgCodeList.get(0).getId() + "");
                                }
                                orgDef.setId(orgCodeList.get(0).getId());
                                if (orgDefService.updateById(orgDef)) {
                                    succCount++;
                                } else {
                                    errCount++;
                                }
                            } else {
                                // New rows need the id from save before curParentId can be set,
                                // which is why updateById follows.
                                if(orgDefService.save(orgDef)){
                                    // 如果存在父部门，则将curParentId赋值为父部门的curParentId拼接自己的id,否则赋值为自己的id
                                    if (!orgDefList.isEmpty()) {
                                        orgDef.setCurParentId(orgDefList.get(0).getCurParentId() + "-" + orgDef.getId());
                                    } else {
                                        orgDef.setCurParentId(orgDef.getId() + "");
                                    }
                                    orgDefService.updateById(orgDef);
                                    succCount++;
                                }else{
                                    errCount++;
                                }
                            }
                        } else {
                            if(StringUtils.isNotBlank(info)){
                                errCount++;
                            }
                        }
                        if(StringUtils.isNotBlank(info)){
                            infoList.add(info);
                        }
                    }
                }
            }
            // count is simply succCount + errCount; skipped rows are not included.
            map.put("succCount", succCount);
            map.put("errCount", errCount);
            map.put("count", succCount + errCount);
            map.put("infoList", infoList);
            return ResultVo.ok(map);
        } catch (Exception e) {
            log.warn("导入部门数据异常", e);
            return ResultVo.error(ResultStatus.ORG_IMPOTEXCEL_ERR);
        }
    }

    @ApiOperation(value = "机器人部门树接口", notes = "机器人部门树接口")
    @PostMapping("/departTree")
    public ResultVo<List<OrgDef>> agentList() {
        try {
            // Builds the full tree as the "admin" user with no org code or filter. An
            // ISearchException returns its own message, while any other failure returns the
            // generic error.
            List<OrgDef> list = orgDefService.queryTreeList("admin",null,null);
            return ResultVo.ok(list);
        } catch (ISearchException e) {
            log.warn("机器人部门树接口查询失败！ {}", e);
            return ResultVo.error(e.getMessage());
        } catch (Exception e) {
            log.warn("机器人部门树接口查询失败！ {}", e);
            return ResultVo.error();
        }
    }

}
