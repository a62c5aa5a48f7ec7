/*
 * Issues tokens to third-party applications over GET /token, either by checking an accessKey and
 * secretKey against the app access records or by trading a stored refresh token for a new pair.
 * Both paths end in the same step. That step stores the app's id, name and department in Redis
 * under a fresh access token and links a fresh refresh token to it. Key prefixes come from
 * ApiOAuthSecurityHandler, so the stored records line up with the keys that handler uses. A
 * refresh deletes the old pair first, so each refresh token works only once.
 */
package com.calvizo.otoken.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler.TokenAuthenticateVo;
import com.calvizo.common.util.ISearchUtils;
import com.calvizo.oapi.oapione.model.vo.ReturnTokenVo;
import com.calvizo.sso.model.AppAccess;
import com.calvizo.sys.service.AppAccessService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags="第三方获取token")
@RequestMapping(value = "/${apiprefix-oapi}")
public class OapiThirdLogin {

    /** accessToken 有效期（秒） */
    public static final long ACCESS_TOKEN_EXPIRES_IN = 2 * 60 * 60L;

    /** refreshToken 有效期（秒） */
    public static final long REFRESH_TOKEN_EXPIRES_IN = 7 * 24 * 60 * 60L;

    @Autowired
    private AppAccessService appAccessService;

    @Autowired
    private StringRedisTemplate redisTemplate;

    /**
     * get 获取token
     */
    @GetMapping(value = "/token")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "accessKey", value = "应用ID:client_id ，获取token必填", required = true, paramType = "query", dataType = "String"),
            @ApiImplicitParam(name = "secretKey", value = "应用密码:client_secret，获取token必填", required = true, paramType = "query", dataType = "String"),
            @ApiImplicitParam(name = "refreshToken", value = "刷新token ，刷新token必填", paramType = "query", dataType="String"),
    })
    @ApiOperation(value = "认证获取token", notes = "认证获取token")
    public ResultVo<ReturnTokenVo>assetVlog(String accessKey,String secretKey,String refreshToken ){
        AppAccess appAccess;
        // A non-blank refreshToken takes precedence, and accessKey and secretKey are then not
        // checked at all.
        if (StringUtils.isNotBlank(refreshToken)) {
            // 刷新：refreshToken 换一对新的 token，旧的作废
            String refreshKey = ApiOAuthSecurityHandler.OAPI_REFRESH_KEY_PREFIX + refreshToken;
            // Redis gives null for an unknown or expired key, the parse then yields null, and the
            // check below turns that into ACCESSTOKEN_INVALID_LOGIN.
            JSONObject refresh = JSON.parseObject(redisTemplate.opsForValue().get(refreshKey));
            if (null == refresh) {
                return ResultVo.error(ResultStatus.ACCESSTOKEN_INVALID_LOGIN);
            }
            // Both old keys are removed before the app is looked up, so even a refresh that ends
            // in NOT_AUTHORIZED has already spent the old tokens.
            redisTemplate.delete(refreshKey);
            redisTemplate.delete(ApiOAuthSecurityHandler.OAPI_TOKEN_KEY_PREFIX + refresh.getString("accessToken"));
            // The app is loaded again by its stored id, so an app that can no longer be found
            // fails the null check below instead of getting new tokens.
            appAccess = appAccessService.getById(refresh.getLong("appId"));
        } else {
            if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }
            appAccess = appAccessService.findAccessByKey(accessKey, secretKey);
        }
        if (null == appAccess) {
            return ResultVo.error(ResultStatus.NOT_AUTHORIZED);
        }
        // Only these four app fields travel with the token; their JSON becomes the value stored
        // under the access-token key.
        TokenAuthenticateVo tokenAuthenticate = new TokenAuthenticateVo();
        tokenAuthenticate.setAppId(appAccess.getId());
        tokenAuthenticate.setAppName(appAccess.getAppName());
        tokenAuthenticate.setOrgCode(appAccess.getOrgCode());
        tokenAuthenticate.setOrgName(appAccess.getOrgName());

        ReturnTokenVo tokenVo = new ReturnTokenVo();
        tokenVo.setAccessToken(ISearchUtils.uuid());
        tokenVo.setRefreshToken(ISearchUtils.uuid());
        // 2 * 60 * 60 = 7200 seconds, the same TTL given to the Redis key below, so the client's
        // expiry matches when the key disappears.
        tokenVo.setExpiresIn(ACCESS_TOKEN_EXPIRES_IN);
        redisTemplate.opsForValue().set(ApiOAuthSecurityHandler.OAPI_TOKEN_KEY_PREFIX + tokenVo.getAccessToken(),
                JSON.toJSONString(tokenAuthenticate), ACCESS_TOKEN_EXPIRES_IN, TimeUnit.SECONDS);
        // The refresh record holds the app id and its paired access token, which is exactly what a
        // later refresh reads to reload the app and delete the old access key.
        JSONObject refresh = new JSONObject();
        refresh.put("appId", appAccess.getId());
        refresh.put("accessToken", tokenVo.getAccessToken());
        // 7 * 24 * 60 * 60 = 604800 seconds. The refresh key outlives its access key, so a client
        // can still refresh after the access token has expired.
        redisTemplate.opsForValue().set(ApiOAuthSecurityHandler.OAPI_REFRESH_KEY_PREFIX + tokenVo.getRefreshToken(),
                refresh.toJSONString(), REFRESH_TOKEN_EXPIRES_IN, TimeUnit.SECONDS);
        return ResultVo.ok(tokenVo);
    }

}
