/*
 * Authenticates calls on the API paths and stores the caller as a TokenAuthenticateVo request
 * attribute. check picks the route by path: /oapi/ requests need an accesstoken header whose Redis
 * entry holds the caller as JSON, while other requests resolve the robot from the commtoken header
 * through RobotSimpleService, then add its bound user, that user's organisation and, when procCode
 * names a known process, that process. Beans are fetched from SpringUtils on every call. A failed
 * token check is answered with 401 through refuse.
 */
package com.calvizo.common.interceptor.security;

import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.rapi.service.RobotSimpleService;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.User;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * Identifies the caller of /api/**, /assistant/** (the robot by header commtoken, the process by header procCode) and
 * of /oapi/** (the open-API token), and sets the request attribute "tokenAuthenticate" (TokenAuthenticateVo) that the
 * API controllers read; an unknown caller is refused.
 */
public class ApiOAuthSecurityHandler extends SecurityHandler {

    /** 请求属性名 */
    public static final String TOKEN_AUTHENTICATE = "tokenAuthenticate";

    @Override
    protected boolean check(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
        // Only paths under /oapi/ use the access token; every other path handled here takes the
        // commtoken route.
        return path(request).startsWith("/oapi/") ? checkOapi(request, response) : checkApi(request, response);
    }

    /**
     * Script API and assistant calls: the robot by header commtoken, the process by header procCode.
     */
    private boolean checkApi(HttpServletRequest request, HttpServletResponse response) throws IOException {
        CdaAgent agent;
        try {
            // the robot API's own check of a commtoken, licence included
            agent = SpringUtils.getBean(RobotSimpleService.class).checkCommToken(request.getHeader("commtoken"));
        } catch (ISearchException e) {
            // The exception's own code and message are sent back with status 401.
            return refuse(response, HttpServletResponse.SC_UNAUTHORIZED, new ResultVo<>(e.getCode(), e.getMsg()));
        }
        TokenAuthenticateVo vo = new TokenAuthenticateVo();
        vo.setAgentType(agent.getAgentType());
        vo.setAgentNo(agent.getAgentNo());
        vo.setAgentAlias(agent.getAgentAlias());
        // a robot that a manager bound runs unattended; one a user bound for himself is that user's test robot
        vo.setRobotType(Boolean.TRUE.equals(agent.getIsManager()) ? "nobody" : "test");
        vo.setOrgCode(agent.getOrgCode());
        vo.setOrgName(agent.getCurOrgName());
        vo.setIdentity(agent.getIdentity());
        // The user is looked up only when the agent has a non-blank user name; otherwise the user
        // fields stay null.
        User user = StringUtils.isBlank(agent.getRpaUserName()) ? null
                : SpringUtils.getBean(UserMapper.class).getByUserName(agent.getRpaUserName());
        if (null != user) {
            vo.setUserId(user.getId());
            vo.setUserName(user.getUserName());
            vo.setUserOrgCode(user.getOrgCode());
            // The organisation is looked up by the user's orgCode, not the agent's.
            OrgDef org = SpringUtils.getBean(OrgDefMapper.class).getByOrgId(user.getOrgCode());
            if (null != org) {
                vo.setUserOrgName(org.getOrgName());
                vo.setUserCurOrgName(org.getCurName());
            }
        }
        // The process is optional: when none is found its fields stay null and the call still
        // passes.
        Processes proc = SpringUtils.getBean(ProcessesService.class).queryByCode(request.getHeader("procCode"));
        if (null != proc) {
            vo.setProcCode(proc.getProcCode());
            vo.setProcName(proc.getProcName());
            vo.setProcOwnUserId(proc.getOwberUserId());
            vo.setProcOrgCode(proc.getOrgCode());
            vo.setProcCurOrgName(proc.getCurOrgName());
        }
        // The attribute is set only on success, so a refused request never carries an identity.
        request.setAttribute(TOKEN_AUTHENTICATE, vo);
        return true;
    }

    /**
     * 接口调用方身份：调用的机器人/设计器、所属用户与部门、运行的流程、开放接口应用
     */
    @Data
    public static class TokenAuthenticateVo implements Cloneable, Serializable {
        private static final long serialVersionUID = 1L;

        /** robot / studio / assistant ... */
        private String agentType;
        private String agentNo;
        private String agentAlias;
        /** test / nobody */
        private String robotType;
        private Long userId;
        private String userName;
        private String userOrgCode;
        private String userOrgName;
        private String userCurOrgName;
        private String orgCode;
        private String orgName;
        private String procCode;
        private String procName;
        private Long procOwnUserId;
        private String procOrgCode;
        private String procCurOrgName;
        /** 身份菜单ID（Menu.MANAGERS ...） */
        private Long identity;
        private Long appId;
        private String appName;

        /**
         * super.clone makes a shallow copy; every field is a String or boxed number, so the copy
         * shares only immutable values.
         */
        @Override
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Open API calls: the token that GET /oapi/v1/token returned.
     */
    private boolean checkOapi(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String token = request.getHeader("accesstoken");
        // Blank covers a missing header, an empty value and whitespace only.
        if (org.apache.commons.lang3.StringUtils.isBlank(token)) {
            return refuse(response, HttpServletResponse.SC_UNAUTHORIZED, ResultStatus.TOKEN_NOT_EXITS);
        }
        // The token is valid only while its Redis key exists; the stored JSON becomes the identity
        // with no database lookup.
        String value = com.calvizo.common.util.SpringUtils.getBean(org.springframework.data.redis.core.StringRedisTemplate.class)
                .opsForValue().get(OAPI_TOKEN_KEY_PREFIX + token);
        if (null == value) {
            return refuse(response, HttpServletResponse.SC_UNAUTHORIZED, ResultStatus.ACCESSTOKEN_INVALID_LOGIN);
        }
        request.setAttribute(TOKEN_AUTHENTICATE, com.alibaba.fastjson.JSON.parseObject(value, TokenAuthenticateVo.class));
        return true;
    }

    /** Redis 键前缀：开放接口 accessToken，值为该应用的 TokenAuthenticateVo（JSON） */
    public static final String OAPI_TOKEN_KEY_PREFIX = "oapi:token:";

    /** Redis 键前缀：开放接口 refreshToken，值为应用ID与所刷新的 accessToken（JSON） */
    public static final String OAPI_REFRESH_KEY_PREFIX = "oapi:refresh:";
}
