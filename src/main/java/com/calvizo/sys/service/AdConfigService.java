package com.calvizo.sys.service;

import com.calvizo.common.ResultVo;
import com.calvizo.common.base.service.ISearchService;
import com.calvizo.sauth.model.User;
import com.calvizo.sys.model.AdConfig;

import java.util.List;

/**
 * isUserByName and adUserFilter take users as one String, not a list. getEnableAdLogin returns a
 * boxed Boolean, so a null result must be handled before unboxing.
 */
public interface AdConfigService extends ISearchService<AdConfig> {

    /**
     * 测试配置
     * @param adConfig
     * @return
     */
    ResultVo<String> connectText(AdConfig adConfig);

    /**
     * 加载AD用户
     * @param adConfig
     * @return
     */
    ResultVo<List<String>> all(AdConfig adConfig);

    /**
     * 指定用户登录AD用户登录
     * @param user
     * @param adConfig
     * @param userName
     */
    boolean getAdUser(User user, AdConfig adConfig, String userName);


    /**
     * 使用AD登录中检测用户是否在group成员中
     * @param users
     * @return
     */
    boolean isUserByName(String users);


    /**
     *判断AD验证是否开启
     * @return
     */
    Boolean getEnableAdLogin();


    /**
     * Takes no argument, unlike connectText and all, which use the AdConfig passed in.
     */
    AdConfig getAdConfigs();


    /**
     * 新增用户，修改用户，启用用户是否能添加成功
     * @param users
     * @return
     */
    boolean adUserFilter(String users);
}
