/*
 * Exposes REST endpoints under the configured sys prefix for managing robot upgrade packages and
 * upgrade jobs, plus two lookups (robot list and department tree) used when building jobs. Each
 * write endpoint first validates its input in the controller: a zip suffix on upload, a unique
 * package name and version, a job name of 2 to 30 characters that is unique and linked to a
 * package. It then delegates persistence to the package or job service. After a successful create,
 * modify, delete or enable/disable, it calls addDesc with the affected name so the @OperateLog
 * aspect has a description to record. Most endpoints catch exceptions and turn them into ResultVo
 * errors rather than letting them propagate.
 */
package com.calvizo.sys.uppkg.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.operationLog.OperateLog;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.dto.LongIdsDelDto;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.service.OrgDefService;
import com.calvizo.sys.uppkg.model.CdaAgentUpjob;
import com.calvizo.sys.uppkg.model.CdaAgentUppkg;
import com.calvizo.sys.uppkg.model.FilePathDelVO;
import com.calvizo.sys.uppkg.model.vo.AgentSearchVO;
import com.calvizo.sys.uppkg.model.vo.JobDisableVO;
import com.calvizo.sys.uppkg.model.vo.UpJobInfoReqVO;
import com.calvizo.sys.uppkg.model.vo.UppkgJobResult;
import com.calvizo.sys.uppkg.model.vo.UppkgJobVO;
import com.calvizo.sys.uppkg.model.vo.UppkgUploadResult;
import com.calvizo.sys.uppkg.model.vo.UppkgVO;
import com.calvizo.sys.uppkg.service.CdaAgentUpjobService;
import com.calvizo.sys.uppkg.service.CdaAgentUppkgService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * The path uses a property placeholder, so the full URL depends on the apiprefix-sys setting;
 * PageController supplies the shared log field and addDesc used throughout.
 */
@Api(tags = "机器人升级包信息相关接口")
@RestController
@RequestMapping("/${apiprefix-sys}/uppkg")
public class CdaAgentUppkgController extends PageController {

    /**
     * Package service: paging, file upload and deletion, save and delete, plus the generic
     * list(QueryWrapper) and getById that the uniqueness and existence checks rely on.
     */
    @Autowired
    private CdaAgentUppkgService cdaAgentUppkgService;

    /**
     * Job service, used the same way for job paging, save, enable/disable, delete, and for listing
     * agents that a job can target.
     */
    @Autowired
    private CdaAgentUpjobService cdaAgentUpjobService;

    /**
     * Used only by the department tree endpoint.
     */
    @Autowired
    private OrgDefService orgDefService;

    /**
     * Unlike the other endpoints, no try/catch wraps this one, so a failure in pageList propagates
     * to whatever global handling the application has.
     */
    @ApiOperation(value = "机器人升级包信息分页查询", notes = "机器人升级包信息分页查询")
    @PostMapping("/list")
    public ResultVo<PageResult<CdaAgentUppkg>> list(@RequestBody UppkgVO uppkgVo) {
        PageResult<CdaAgentUppkg> pageData = cdaAgentUppkgService.pageList(uppkgVo);
        log.info("分页查询【机器人升级包信息】数据成功!");
        return  ResultVo.ok(pageData);
    }

    /**
     * 升级包上传
     *
     * @param uppkgFile 升级包文件
     * @return 上传结果
     */
    @ApiOperation(value = "机器人升级包上传", notes = "机器人升级包上传")
    @PostMapping("/upload")
    public ResultVo<UppkgUploadResult> upload(@RequestParam("uppkgFile") MultipartFile uppkgFile
            , @RequestParam(value = "newFilePath", required = false) String newFilePath) {
        // Any exception from validation or the service is reported back with its message rather
        // than thrown.
        try {
            // Guards against a null file before any name handling, returning a dedicated status.
            if (null == uppkgFile) {
                return ResultVo.error(ResultStatus.PROC_FILE_NOTNULL);
            }
            // The original client-side file name is the only basis for type checking; the content
            // is not inspected here.
            String name = uppkgFile.getOriginalFilename();
            String nameSuffix = null;
            if(StringUtils.isNotBlank(name)) {
                // Takes the text after the last dot, e.g. "agent-2.1.zip" gives "zip". A name with
                // no dot makes lastIndexOf return -1, so substring(0) yields the whole name, e.g.
                // "agent", which then fails the check below.
                nameSuffix = name.substring(name.lastIndexOf(".")+1);
            }
            // The comparison is exact and case-sensitive, so "pkg.ZIP" is rejected just like
            // "pkg.rar"; a blank original name also ends here because nameSuffix stays null.
            if (StringUtils.isBlank(nameSuffix) || !"zip".equals(nameSuffix)) {
                return ResultVo.error(ResultStatus.UPPKG_FILE_TYPE);
            }
            // newFilePath is optional and is passed through unchanged, possibly null, for the
            // service to interpret.
            UppkgUploadResult result = cdaAgentUppkgService.uploadUppkgFile(uppkgFile, newFilePath);
            return ResultVo.ok(result);
        } catch (Exception e) {
            log.warn("文件上传失败！ {}", e);
            return ResultVo.error(e.getMessage());
        }
    }

    /**
     * 机器人升级包信息保存
     *
     * @param uppkg 升级包信息
     * @return 存入结果
     */
    @ApiOperation(value = "机器人升级包保存", notes = "机器人升级包保存")
    @PostMapping("/save")
    @OperateLog(module = OperateLog.Module.UPGRADE_MANAGEMENT, type = OperateLog.Type.CREATE)
    public ResultVo<String> save(@RequestBody CdaAgentUppkg uppkg) {
        try {
            // Serves both create and edit: the name must not exist on any other row, and the
            // ne("ID") clause keeps a package being re-saved from clashing with itself.
            QueryWrapper<CdaAgentUppkg> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("UPPKG_NAME", uppkg.getUppkgName());
            //修改添加上主键id判断
            if (uppkg.getId()!=null){
                queryWrapper.ne("ID",uppkg.getId());
            }
            List<CdaAgentUppkg> list = cdaAgentUppkgService.list(queryWrapper);
            if (CollectionUtils.isNotEmpty(list)) {
                return ResultVo.error(ResultStatus.UPPKG_NAME_ERROR);
            }
            // Version uniqueness uses the same own-id exclusion, checked only after the name
            // passes, so a clash on both reports the name error.
            QueryWrapper<CdaAgentUppkg> versionWrapper = new QueryWrapper<CdaAgentUppkg>().eq("UPPKG_VERSION", uppkg.getUppkgVersion());
            if (uppkg.getId() != null) {
                versionWrapper.ne("ID", uppkg.getId());
            }
            List<CdaAgentUppkg> versionUppkg = cdaAgentUppkgService.list(versionWrapper);
            if(CollectionUtils.isNotEmpty(versionUppkg)){
                return ResultVo.error(ResultStatus.UPPKG_VERSION_EXITS);
            }
            // Reached only when both the name and the version are free; saveUppkg receives the
            // object whether or not it carries an id.
            cdaAgentUppkgService.saveUppkg(uppkg);
            // Supplies the package name to the operation log that @OperateLog records for this
            // call.
            addDesc(OperateLog.Desc.ADD_UPPKG.getDesc(),uppkg.getUppkgName());
            return ResultVo.ok();
        } catch (Exception e) {
            log.warn("机器人升级包新增失败！ {}", e);
            return ResultVo.error(e.getMessage());
        }
    }

    /**
     * 机器人升级包信息修改
     *
     * @param uppkg 升级包信息
     * @return 修改结果
     */
    @ApiOperation(value = "机器人升级包修改", notes = "机器人升级包修改")
    @PostMapping("/modifyUppkg")
    @OperateLog(module = OperateLog.Module.UPGRADE_MANAGEMENT, type = OperateLog.Type.MODIFY)
    public ResultVo<String> modifyUppkg(@RequestBody CdaAgentUppkg uppkg) {
        try {
            // Modification needs an id; without one it returns a generic error with no specific
            // status.
            if (uppkg.getId() == null) {
                return ResultVo.error();
            }
            QueryWrapper<CdaAgentUppkg> queryWrapper = new QueryWrapper<>();
            // Same name rule as save, but the id is always present here, so the exclusion is
            // unconditional.
            queryWrapper.eq("UPPKG_NAME", uppkg.getUppkgName());
            queryWrapper.ne("ID", uppkg.getId());
            List<CdaAgentUppkg> list = cdaAgentUppkgService.list(queryWrapper);
            if (CollectionUtils.isNotEmpty(list)) {
                return ResultVo.error(ResultStatus.UPPKG_NAME_ERROR);
            }
            // The version check is built and run in a single chained expression, with the same
            // own-id exclusion.
            List<CdaAgentUppkg> versionUppkg = cdaAgentUppkgService.list(new QueryWrapper<CdaAgentUppkg>().eq("UPPKG_VERSION", uppkg.getUppkgVersion()).ne("ID", uppkg.getId()));
            if (CollectionUtils.isNotEmpty(versionUppkg)) {
                return ResultVo.error(ResultStatus.UPPKG_VERSION_EXITS);
            }
            // Read before saving so the log shows the stored name, e.g. renaming "pkgA" to "pkgB"
            // records "pkgA".
            CdaAgentUppkg pkg = cdaAgentUppkgService.getById(uppkg.getId());
            cdaAgentUppkgService.saveUppkg(uppkg);
            addDesc(OperateLog.Desc.MODIFY_UPPKG.getDesc(),pkg.getUppkgName());
            return ResultVo.ok();
        } catch (Exception e) {
            log.warn("机器人升级包修改失败！ {}", e);
            return ResultVo.error(e.getMessage());
        }
    }

    /**
     * 升级包基本信息查询
     *
     * @param ids 升级包id
     * @return 查询结果
     */
    @ApiOperation(value = "机器人升级包详情", notes = "机器人升级包详情")
    @GetMapping("/info")
    public ResultVo<CdaAgentUppkg> getInfo(@RequestParam("ids") Long ids) {
        try {
            // MyBatis-Plus getById returns null when no row matches, so an unknown id still yields
            // an ok result with empty data.
            CdaAgentUppkg uppkg = cdaAgentUppkgService.getById(ids);
            return ResultVo.ok(uppkg);
        } catch (Exception e) {
            log.warn("机器人升级包详情查询失败！ {}", e);
            return ResultVo.error(e.getMessage());
        }
    }

    /**
     * 升级包文件删除
     *
     * @param filePathDelVO 删除对象
     * @return 删除结果
     */
    @ApiOperation(value = "升级包文件删除", notes = "升级包文件删除")
    @PostMapping("/delFile")
    public ResultVo<String> delFile(@RequestBody FilePathDelVO filePathDelVO) {
        try {
            // The path from the request body is handed to the service as is; any checks on it are
            // the service's responsibility.
            String filePath = filePathDelVO.getFilePath();
            cdaAgentUppkgService.delFile(filePath);
            return ResultVo.ok();
        } catch (ISearchException e) {
            log.warn("升级包文件删除！ {}", e);
            return ResultVo.error(e.getMessage());
        } catch (Exception e) {
            log.warn("升级包文件删除！ {}", e);
            return ResultVo.error();
        }
    }

    /**
     * 升级包信息删除
     *
     * @param longIdsDelDto 升级包id
     * @return 删除结果
     */
    @ApiOperation(value = "升级包删除", notes = "升级包删除")
    @PostMapping("/del")
    @OperateLog(module = OperateLog.Module.UPGRADE_MANAGEMENT, type = OperateLog.Type.DELETE)
    public ResultVo<String> del(@RequestBody LongIdsDelDto longIdsDelDto) {
        // The id is read before the try block; the null check inside it rejects a body without
        // ids.
        Long ids = longIdsDelDto.getIds();
        try {
            if (ids == null) {
                return ResultVo.error();
            }
            // Fetched before deletion because the name is still needed for the log description
            // afterwards.
            CdaAgentUppkg uppkg = cdaAgentUppkgService.getById(ids);
            cdaAgentUppkgService.delById(ids);
            addDesc(OperateLog.Desc.DELETE_UPPKG.getDesc(),uppkg.getUppkgName());
            return ResultVo.ok();
        } catch (Exception e) {
            log.warn("升级包删除失败！ {}", e);
            return ResultVo.error(e.getMessage());
        }
    }

    @ApiOperation(value = "机器人升级任务信息分页查询", notes = "机器人升级任务信息分页查询")
    @PostMapping("/jobList")
    public ResultVo<PageResult<UppkgJobResult>> jobList(@RequestBody UppkgVO uppkgVo) {
        // Job paging reuses UppkgVO as its query object and, like the package list, does not catch
        // exceptions.
        PageResult<UppkgJobResult> pageData = cdaAgentUpjobService.pageList(uppkgVo);
        log.info("分页查询【机器人升级任务信息】数据成功!");
        return  ResultVo.ok(pageData);
    }

    /**
     * 升级任务新增
     *
     * @param uppkgJobVO 新增任务对象
     * @return 新增结果
     */
    @ApiOperation(value = "升级任务新增", notes = "升级任务新增")
    @PostMapping("/jobSave")
    @OperateLog(module = OperateLog.Module.UPGRADE_MANAGEMENT, type = OperateLog.Type.CREATE)
    public ResultVo<String> uppkgJobSave(@RequestBody UppkgJobVO uppkgJobVO) {
        try {
            // Name length must be 2 to 30 characters as counted by String.length, e.g. "A" (1) or
            // a 31-character name fails; blank names are rejected first so length is never read on
            // null.
            if (StringUtils.isBlank(uppkgJobVO.getUpJobName()) || uppkgJobVO.getUpJobName().length() > 30 || uppkgJobVO.getUpJobName().length() < 2) {
                return ResultVo.error(ResultStatus.UPPKG_JOB_NAME_LEN_ERROR);
            }
            // On create, any existing job with the exact same name blocks the insert; there is no
            // id exclusion.
            QueryWrapper<CdaAgentUpjob> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("UP_JOB_NAME", uppkgJobVO.getUpJobName());
            List<CdaAgentUpjob> list = cdaAgentUpjobService.list(queryWrapper);
            if (CollectionUtils.isNotEmpty(list)) {
                return ResultVo.error(ResultStatus.UPPKG_JOB_NAME_ERROR);
            }
            // The package link is checked after the name checks, so name errors take precedence
            // when both apply.
            if (uppkgJobVO.getUppkgId() == null) {
                return ResultVo.error(ResultStatus.UPPKG_JOB_RELATION_FAIL);
            }
            // Shared with modifyJob; both endpoints route to jobSave after the same validations.
            cdaAgentUpjobService.jobSave(uppkgJobVO);
            addDesc(OperateLog.Desc.ADD_UPPKG_JOB.getDesc(),uppkgJobVO.getUpJobName());
            return ResultVo.ok();
        } catch (ISearchException e) {
            return ResultVo.error(e.getMessage());
        } catch (Exception e) {
            log.warn("升级任务新增失败！ {}", e);
            return ResultVo.error();
        }
    }

    /**
     * 升级任务信息修改
     *
     * @param uppkgJobVO 升级任务修改对象
     * @return 修改结果
     */
    @ApiOperation(value = "升级任务修改", notes = "升级任务修改")
    @PostMapping("/modifyJob")
    @OperateLog(module = OperateLog.Module.UPGRADE_MANAGEMENT, type = OperateLog.Type.MODIFY)
    public ResultVo<String> modifyJob(@RequestBody UppkgJobVO uppkgJobVO) {
        try {
            // Same 2 to 30 character rule as job creation.
            if (StringUtils.isBlank(uppkgJobVO.getUpJobName()) || uppkgJobVO.getUpJobName().length() > 30 || uppkgJobVO.getUpJobName().length() < 2) {
                return ResultVo.error(ResultStatus.UPPKG_JOB_NAME_LEN_ERROR);
            }
            QueryWrapper<CdaAgentUpjob> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("UP_JOB_NAME", uppkgJobVO.getUpJobName());
            // The own-id exclusion applies only when an id is supplied; without one, this check
            // behaves exactly like the create check.
            if (uppkgJobVO.getId() != null) {
                queryWrapper.ne("ID", uppkgJobVO.getId());
            }
            List<CdaAgentUpjob> list = cdaAgentUpjobService.list(queryWrapper);
            if (CollectionUtils.isNotEmpty(list)) {
                return ResultVo.error(ResultStatus.UPPKG_JOB_NAME_ERROR);
            }
            if (uppkgJobVO.getUppkgId() == null) {
                return ResultVo.error(ResultStatus.UPPKG_JOB_RELATION_FAIL);
            }
            // Modification also goes through jobSave.
            cdaAgentUpjobService.jobSave(uppkgJobVO);
            addDesc(OperateLog.Desc.MODIFY_UPPKG_JOB.getDesc(),uppkgJobVO.getUpJobName());
            return ResultVo.ok();
        } catch (ISearchException e) {
            log.warn("升级任务修改失败！ {}", e);
            return ResultVo.error(e.getMessage());
        } catch (Exception e) {
            log.warn("升级任务修改失败！ {}", e);
            return ResultVo.error();
        }
    }

    /**
     * 升级任务修改详情查询
     *
     * @param upJobInfoVO 请求查询对象
     * @return 查询结果
     */
    @ApiOperation(value = "升级任务修改详情", notes = "升级任务修改详情")
    @PostMapping("/jobInfo")
    public ResultVo<UppkgJobVO> jobInfo(@RequestBody UpJobInfoReqVO upJobInfoVO) {
        try {
            // The id is passed straight to the service with no null check here; any failure
            // becomes a generic error.
            Long id = upJobInfoVO.getId();
            UppkgJobVO jobVO = cdaAgentUpjobService.jobInfo(id);
            return ResultVo.ok(jobVO);
        } catch (Exception e) {
            log.warn("查询升级任务详情失败！ {}", e);
            return ResultVo.error();
        }
    }

    /**
     * 升级任务启停用
     *
     * @param disableVO disableVO
     * @return 启停用结果
     */
    @ApiOperation(value = "升级任务启停用", notes = "升级任务启停用")
    @PostMapping("/jobDisable")
    @OperateLog(module = OperateLog.Module.UPGRADE_MANAGEMENT, type = OperateLog.Type.MODIFY)
    public ResultVo<String> jobDisable(@RequestBody JobDisableVO disableVO) {
        try {
            // getIds holds the single job id; the job is loaded first so a missing job is reported
            // and its name is available for the log.
            CdaAgentUpjob job = cdaAgentUpjobService.getById(disableVO.getIds());
            if (job==null){
                return ResultVo.error(ResultStatus.UPPKG_JOB_NOT_EXIST_FAIL);
            }
            cdaAgentUpjobService.jobDisable(disableVO);
            // Status STATUS_ONE is logged as stopped and STATUS_ZERO as enabled. Any other status
            // is still passed to jobDisable above, but no description is added.
            if (JobDisableVO.STATUS_ONE.equals(disableVO.getStatus())){
                addDesc(OperateLog.Desc.JOB_STOPPED.getDesc(),job.getUpJobName());
            }else if(JobDisableVO.STATUS_ZERO.equals(disableVO.getStatus())){
                addDesc(OperateLog.Desc.JOB_ENABLED.getDesc(),job.getUpJobName());
            }
            return ResultVo.ok();
        } catch (ISearchException e) {
            log.warn("升级任务启停用！ {}", e);
            return ResultVo.error(e.getMessage());
        } catch (Exception e) {
            log.warn("升级任务启停用！ {}", e);
            return ResultVo.error();
        }
    }

    /**
     * 升级任务删除
     *
     * @param longIdsDelDto jobid
     * @return 删除结果
     */
    @ApiOperation(value = "升级任务删除", notes = "升级任务删除")
    @PostMapping("/jobDel")
    @OperateLog(module = OperateLog.Module.UPGRADE_MANAGEMENT, type = OperateLog.Type.DELETE)
    public ResultVo<String> jobDel(@RequestBody LongIdsDelDto longIdsDelDto) {
        Long ids = longIdsDelDto.getIds();
        try {
          // Existence is checked before deletion, which also captures the job name for the log.
          CdaAgentUpjob job = cdaAgentUpjobService.getById(ids);
          if (job==null){
              return ResultVo.error(ResultStatus.UPPKG_JOB_NOT_EXIST_FAIL);
          }
            cdaAgentUpjobService.jobDel(ids);
            addDesc(OperateLog.Desc.DELETE_UPPKG_JOB.getDesc(),job.getUpJobName());
            return ResultVo.ok();
        } catch (ISearchException e) {
            log.warn("升级任务删除！ {}", e);
            return ResultVo.error(e.getMessage());
        } catch (Exception e) {
            log.warn("升级任务删除！ {}", e);
            return ResultVo.error();
        }
    }

    /**
     * 机器人列表接口
     *
     * @return 查询结果
     */
    @ApiOperation(value = "机器人列表接口", notes = "机器人列表接口")
    @GetMapping("/agentList")
    public ResultVo<List<CdaAgent>> agentList(AgentSearchVO agentSearchVO) {
        try {
            // AgentSearchVO has no @RequestBody, so on this GET endpoint Spring binds its fields
            // from query parameters.
            List<CdaAgent> list = cdaAgentUpjobService.agentList(agentSearchVO);
            return ResultVo.ok(list);
        } catch (ISearchException e) {
            log.warn("查询机器人列表接口失败！ {}", e);
            return ResultVo.error(e.getMessage());
        } catch (Exception e) {
            log.warn("查询机器人列表接口失败！ {}", e);
            return ResultVo.error();
        }
    }

    /**
     * 机器人部门树接口
     *
     * @return 查询结果
     */
    @ApiOperation(value = "机器人部门树接口", notes = "机器人部门树接口")
    @GetMapping("/tree")
    public ResultVo<List<OrgDef>> agentList() {
        try {
            // Always queries the tree with the fixed "admin" argument and two nulls, so the result
            // does not depend on request input; this overload of agentList takes no parameters and
            // is told apart from the other by its path.
            List<OrgDef> list = orgDefService.queryTreeList("admin", null, null);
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
