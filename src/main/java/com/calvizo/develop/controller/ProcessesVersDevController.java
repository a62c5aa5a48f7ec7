/*
 * Developer endpoints for process versions. They offer a paged list filtered by process code, a
 * work-status change that records an operation-log description before calling the service, and a
 * chunked download of a version's package file. The download resolves the file from the configured
 * package directory and writes a download log entry with the outcome. The logger and fileConfig
 * come from PageController.
 */
package com.calvizo.develop.controller;

import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.operationLog.OperateLog;
import com.calvizo.common.util.DowloadUtil;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.vo.ProcessesVersVo;
import com.calvizo.rpa.service.OperationLogService;
import com.calvizo.rpa.service.ProcessesVersService;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 流程版本  前端控制器
 * </p>
 */
@Api(tags="流程版本管理相关接口")
@RestController
@RequestMapping("/${apiprefix-develop}/vers")
public class ProcessesVersDevController extends PageController{

    @Autowired
    private OperationLogService logService;

    @Autowired
    private ProcessesVersService processesVersService;
    
    @PostMapping("/list")
    @ApiOperation(value = "流程版本列表",notes = "流程版本列表")
    public ResultVo<PageResult<?>> procVerList(@RequestBody ProcessesVersVo processesVersVo){
        // Any exception from the service becomes a generic error here, with nothing logged.
        try {
            if(StringUtils.isBlank(processesVersVo.getProcCode())){
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }
            PageResult<ProcessesVers> result= processesVersService.getPageData(processesVersVo);
            return ResultVo.ok(result);
        } catch (Exception e) {
           return ResultVo.error();
        }
    }
    
    
    @PostMapping("/upStatus")
    @ApiOperation(value = "发布，撤回，删除流程版本",notes = "发布，撤回，删除流程版本")
    @OperateLog(module = OperateLog.Module.DEVELOPER_PROC_VER,type = OperateLog.Type.MODIFY)
    public ResultVo<?> dealProcessesVers(@RequestHeader("accesstoken") String accessToken,@RequestBody ProcessesVers procVers){
        // All three are required: the process code, the row id and the target work status; blank
        // strings count as missing.
        if(StringUtils.isBlank(procVers.getProcCode()) || null ==procVers.getId() || StringUtils.isBlank(procVers.getWorkStatus())){
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        // The description holds the process code and the requested status. There is no try block
        // here, so a failure in the token lookup or in dealStatus propagates to the caller.
        this.addDesc(OperateLog.Desc.PROC_WORKSTATUS_CHANGE.getDesc(), procVers.getProcCode(),procVers.getWorkStatus());
        UserDetailsVo userVo = findUserInToken(accessToken);
        processesVersService.dealStatus(userVo,procVers);
        return ResultVo.ok();
    }
    
    @GetMapping("/download")
    @ApiOperation(value = "流程版本下载",notes = "流程版本下载")
    public void processesVersDownload(@RequestHeader("accesstoken") String accessToken,
            HttpServletRequest request, 
            HttpServletResponse response ,
            Long id) {
        try { 
            // Stays true unless the chunked transfer throws, and is reported to the download log
            // as the outcome.
            boolean isSucess = true;
            // 校验参数
            if (null ==id ) {
                throw new ISearchException(ResultStatus.NULL_PARAM);
            }
            // Adds a trailing slash so the join below gives, for example, "/data/ipkg" + "/" +
            // "a.ipkg" rather than "/data/ipkga.ipkg".
            String ipkgPath = fileConfig.getIpkgPath();
            if(!ipkgPath.endsWith("/")) {
                ipkgPath += "/";
            }
            ProcessesVers proc = processesVersService.getById(id);
            if(proc == null) {
                throw new ISearchException(ResultStatus.PROC_IS_NULL);
            }
            // The stored procFile is a path relative to the package directory.
            String fileAllPath = ipkgPath + proc.getProcFile();
            File file = new File(fileAllPath);
            // A path that exists but is not a regular file, such as a directory, falls through
            // with nothing written and no log entry.
            if(!file.exists()) {
                throw new ISearchException(ResultStatus.PROC_IPKG_NULL);
            }else if(file.isFile()) {
                try {
                    // A transfer failure is swallowed here so that the log call below still runs,
                    // with isSucess set to false.
                    DowloadUtil.fileChunkDownload(fileAllPath, request, response);
                } catch (Exception ex) {
                    isSucess = false;
                }
                
                // The log entry carries the file name plus the version, the id as text, the
                // developer version module and the download type.
                logService.downLoadLog(request, 
                		accessToken, 
                		file.getName()+" 版本："+proc.getProcVer(), 
                		String.valueOf(id), 
                		OperateLog.Module.DEVELOPER_PROC_VER.getModule(), 
                		OperateLog.Type.DOWNLOAD.getType(), 
                		isSucess);
            }
        } catch (Exception e) {
           log.warn(e);
           // ISearchException is rethrown for the caller's handling. Other exceptions are only
           // logged, and the method returns normally.
           if (e instanceof ISearchException) {
               throw (ISearchException) e;
           }
        }

    }
}
