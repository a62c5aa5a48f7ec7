/*
 * Records and queries user operation logs. pageQuery turns the caller's filter codes for time
 * type, action and status into the values the mapper query expects, then runs one paged query.
 * loginLog and downLoadLog build an OperationLog from the request and save it; each resolves the
 * module and action text from message keys and takes the client address from getRealIp. The static
 * operation and operationStatus helpers map a filter code to a code-and-name pair.
 */
package com.calvizo.rpa.service.impl;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.operationLog.OperateLog;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.rpa.enums.OperationStatus;
import com.calvizo.rpa.mapper.OperationLogMapper;
import com.calvizo.rpa.model.OperationLog;
import com.calvizo.rpa.model.vo.OperationLogVo;
import com.calvizo.rpa.service.OperationLogService;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sauth.service.UserService;

import java.net.InetAddress;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 业务实现类：用户操作日志表
 * </p>
 *
 */
@Service
public class OperationLogServiceImpl extends ISearchServiceImpl<OperationLogMapper, OperationLog> implements OperationLogService {

    /**
     * Logger bound to the runtime class; used to report a failed local-host address lookup.
     */
    protected final Log log = LogFactory.get(getClass());

    @Resource
    private OperationLogMapper operationLogMapper;
    @Autowired
    private UserService userService;


    @Override
    public PageResult<OperationLog> pageQuery(OperationLogVo logVo) {
        // Must come right before getPageData, because PageHelper pages the next query on this
        // thread; the lines in between only rewrite filter fields.
        PageHelper.startPage(logVo.getPage(), logVo.getSize());
        // A non-null result is used as a start and end pair; null leaves any time range the caller
        // sent untouched.
        String[] filesVo = DateUtils.timeFrame(logVo.getTimeType());
        if (filesVo != null) {
            logVo.setTimeStart(filesVo[0]);
            logVo.setTimeEnd(filesVo[1]);
        }
        // A blank action leaves the filter as sent; an unknown non-blank action sets both action
        // fields to null.
        String[] action = operation(logVo.getOperateAction());
        if (action != null) {
            logVo.setOperateAction(action[0]);
            logVo.setOperateActionResult(action[1]);
        }
        // Same rule as for the action: a blank value keeps the status, and anything other than
        // success or fail sets both status fields to null.
        String[] result = operationStatus(logVo.getStatus());
        if (result != null) {
            logVo.setStatus(result[0]);
            logVo.setStatusResult(result[1]);
        }
        List<OperationLog> list = operationLogMapper.getPageData(logVo);
        PageInfo<OperationLog> pageInfo = new PageInfo<>(list);
        return new PageResult<>(list, pageInfo.getTotal());
    }

    @Override
    public void loginLog(HttpServletRequest request, String desc) {
        // The username comes from the request parameter; if no user matches, the name and org code
        // stay unset and only the IP, texts, time and parameter are stored.
        String username = request.getParameter("username");
        User userList = userService.getByUserName(username);
        OperationLog operationLog = new OperationLog();
        String ip = getRealIp(request);
        operationLog.setOperateIp(ip);
        if (userList != null) {
            operationLog.setOperateName(userList.getUserName());
            operationLog.setOrgCode(userList.getOrgCode());
        }
        // Every entry written by this method is marked as a failure; desc is a message key
        // formatted with the username as its argument.
        operationLog.setStatus(ResultStatus.STATUS_FAILURE.getMsg());
        operationLog.setStatusDesc(SpringUtils.getMessage(desc, new Object[]{username}));
        operationLog.setBusinessModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_LOG_MODULE.getKey() + OperateLog.Module.LOGIN.getModule(), new Object[0]));
        operationLog.setOperateAction(SpringUtils.getMessage(I18nKeyEnums.HEAD_LOG_TYPE.getKey() + OperateLog.Type.LOGIN.getType(), new Object[0]));
        operationLog.setCreateTime(DateUtils.getTimestamp());
        operationLog.setParameter(username);
        save(operationLog);
    }

    @Override
    public void downLoadLog(HttpServletRequest request, String accessToken, String desc, String param, String module,
                            String type, Boolean isSucess) {
        // isSucess is unboxed below, so it must not be null.
        UserDetailsVo user = findUserInToken(accessToken);
        String name = null;
        // The checks run in order and each match overwrites name, so the last matching check wins;
        // e.g. a menu id that matches both manager and developer gives the developer text.
        if (user.getCurIdenMenu() != null) {
            if (Menu.hasManager(user.getCurIdenMenu().getId())) {
                name = ResultStatus.MANAGER.getMsg();
            }
            if (Menu.hasDeveloper(user.getCurIdenMenu().getId())) {
                name = ResultStatus.DEVELOPER.getMsg();
            }
            if (Menu.hasOwner(user.getCurIdenMenu().getId())) {
                name = ResultStatus.EXPORT_OWNER.getMsg();
            }
            if (Menu.hasApplyUser(user.getCurIdenMenu().getId())) {
                name = ResultStatus.OWNER.getMsg();
            }
        }
        OperationLog operationLog = new OperationLog();
        if (isSucess) {
            operationLog.setStatus(ResultStatus.STATUS_SUCCESS.getMsg());
        } else {
            operationLog.setStatus(ResultStatus.STATUS_FAILURE.getMsg());
        }
        // The entry is filled and saved only for HEAD requests; for any other method the status
        // set above is dropped and nothing is stored.
        if ("HEAD".equals(request.getMethod())) {
            String ip = getRealIp(request);
            operationLog.setOperateIp(ip);
            operationLog.setOperateName(user.getUserName());
            operationLog.setOrgCode(user.getOrgCode());
            operationLog.setParameter(param);
            operationLog.setRoleId(user.getRoleId());
            operationLog.setCreateTime(DateUtils.getTimestamp());
            operationLog.setIdentity(name);
            operationLog.setBusinessModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_LOG_MODULE.getKey() + module, new Object[0]));
            String typeStr = SpringUtils.getMessage(I18nKeyEnums.HEAD_LOG_TYPE.getKey() + type, new Object[0]);
            operationLog.setOperateAction(typeStr);
            // The description joins the user name, the resolved action text and desc, separated by
            // single spaces.
            String logDesc = user.getUserName() + " " + typeStr + " " + desc;
            operationLog.setStatusDesc(logDesc);
            save(operationLog);
        }
    }

    /**
     * Returns null for blank input, the matching code and name for a known code, and {null, null}
     * for any other non-blank value; e.g. the DELETE code gives that code and its name.
     */
    public static String[] operation(String action) {
        String operateAction = null;
        String operateActionResult = null;
        if (StringUtils.isNotBlank(action)) {
            if (OperationStatus.CREATE.getCode().equals(action)) {
                operateAction = OperationStatus.CREATE.getCode();
                operateActionResult = OperationStatus.CREATE.getName();
            }
            if (OperationStatus.DELETE.getCode().equals(action)) {
                operateAction = OperationStatus.DELETE.getCode();
                operateActionResult = OperationStatus.DELETE.getName();
            }
            if (OperationStatus.DOWNLOAD.getCode().equals(action)) {
                operateAction = OperationStatus.DOWNLOAD.getCode();
                operateActionResult = OperationStatus.DOWNLOAD.getName();
            }
            if (OperationStatus.EXPORT.getCode().equals(action)) {
                operateAction = OperationStatus.EXPORT.getCode();
                operateActionResult = OperationStatus.EXPORT.getName();
            }
            if (OperationStatus.IMPORT.getCode().equals(action)) {
                operateAction = OperationStatus.IMPORT.getCode();
                operateActionResult = OperationStatus.IMPORT.getName();
            }
            if (OperationStatus.MODIFY.getCode().equals(action)) {
                operateAction = OperationStatus.MODIFY.getCode();
                operateActionResult = OperationStatus.MODIFY.getName();
            }
            if (OperationStatus.UPLOAD.getCode().equals(action)) {
                operateAction = OperationStatus.UPLOAD.getCode();
                operateActionResult = OperationStatus.UPLOAD.getName();
            }
            if (OperationStatus.LOGOUT.getCode().equals(action)) {
                operateAction = OperationStatus.LOGOUT.getCode();
                operateActionResult = OperationStatus.LOGOUT.getName();
            }
            if (OperationStatus.LOGIN.getCode().equals(action)) {
                operateAction = OperationStatus.LOGIN.getCode();
                operateActionResult = OperationStatus.LOGIN.getName();
            }
            if (OperationStatus.SEND.getCode().equals(action)) {
                operateAction = OperationStatus.SEND.getCode();
                operateActionResult = OperationStatus.SEND.getName();
            }
            String[] array = {operateAction, operateActionResult};
            return array;
        } else {
            return null;
        }
    }

    /**
     * Accepts only the literal values success and fail; e.g. fail gives the FAIL code and name,
     * blank gives null, and any other text gives {null, null}.
     */
    public static String[] operationStatus(String result) {
        String status = null;
        String statusResult = null;
        if (StringUtils.isNotBlank(result)) {
            if ("success".equals(result)) {
                status = OperationStatus.SUCCESS.getCode();
                statusResult = OperationStatus.SUCCESS.getName();
            }
            if ("fail".equals(result)) {
                status = OperationStatus.FAIL.getCode();
                statusResult = OperationStatus.FAIL.getName();
            }
            String[] array = {status, statusResult};
            return array;
        } else {
            return null;
        }
    }

    /**
     * 获取客户端真实IP
     */
    private String getRealIp(HttpServletRequest request) {
        String ip;
        // Header precedence: X-Real-IP first, then the first entry of x-forwarded-for, then the
        // socket's remote address.
        if (request.getHeader("X-Real-IP") != null) {
            ip = request.getHeader("X-Real-IP");
        } else if (request.getHeader("x-forwarded-for") == null) {
            ip = request.getRemoteAddr();
        } else {
            ip = request.getHeader("x-forwarded-for");
            String[] split = ip.split(",");
            if (split.length > 0) {
                ip = split[0];
            }
        }
        if ("127.0.0.1".equals(ip)) {
            try {
                ip = InetAddress.getLocalHost().getHostAddress();
            } catch (Exception e) {
                log.warn(e.getMessage(), new Object[0]);
            }
        }
        return ip;
    }
}
