/*
 * Keeps rule data in Redis: rule lists per process code, with lookups that fill the cache from the
 * database on a miss, and a queue of shared files. Files are pushed on the left and popped on the
 * right, so getFileStorage drains them oldest first. Users are fetched through UserService.
 */
package com.calvizo.owner.utils;

import com.calvizo.common.redis.RedisKeyItems;
import com.calvizo.common.redis.RedisUtils;
import com.calvizo.owner.mapper.RuleMapper;
import com.calvizo.owner.model.Rule;
import com.calvizo.owner.model.vo.RuleVo;
import com.calvizo.rpa.model.TRpaShareFile;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.service.UserService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * @description: Redis 中规则操作处理
 */
@Component
public class RuleRedisUtils {

    @Autowired
    private RedisUtils redis;
    @Resource
    private RuleMapper ruleMapper;
    /**
     * Resolved lazily, so the bean is only created on first use.
     */
    @Autowired
    @Lazy // 设置懒加载 ，创建bean 时延迟加载
    private UserService userService;


    // 规则
    public void setRule(String key, List<Rule> rule) {
        redis.set(key, rule);
    }

    /**
     * 查询用户数据
     *
     * @param userId 用户id
     * @return
     */
    public User getUserInfo(String userId) {
        // userId must be a numeric string, or Long.valueOf throws NumberFormatException.
        User user = userService.getUserByUserId(Long.valueOf(userId));
        return user;
    }


    // 文件
    public void setFileStorage(TRpaShareFile file) {
        redis.leftPush(RedisKeyItems.FILE_STORAGE.getKey(), file);
    }

    public List<TRpaShareFile> getFileStorage() {
        List<TRpaShareFile> list = new ArrayList<>();
        // Pops until the list is empty, so every call removes and returns every queued file.
        while (true) {
            TRpaShareFile fs = (TRpaShareFile) redis.rightPop(RedisKeyItems.FILE_STORAGE.getKey());
            if (fs == null) {
                break;
            }
            list.add(fs);
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public List<Rule> getRule(String key) {
        List<Rule> list = (List<Rule>) redis.get(RedisKeyItems.RULE_RULE_.getKey() + key);
        // 缓存中没有时从数据库查询启用的规则并写入缓存
        if (list == null) {
            RuleVo ruleVo = new RuleVo();
            ruleVo.setProcCode(key);
            ruleVo.setStatus("enable");
            List<Rule> ruleList = ruleMapper.getRuleByUserId(ruleVo);
            if (!ruleList.isEmpty()) {
                setRule(RedisKeyItems.RULE_RULE_.getKey() + key, ruleList);
                return ruleList;
            }
        }
        return list;
    }

    public void remove(String key) {
        // The key gets the same RULE_RULE_ prefix that getRule uses, so callers pass only the
        // process code.
        redis.delete(RedisKeyItems.RULE_RULE_.getKey() + key);
    }

    public void removeUserInfo(String key) {
        redis.delete(RedisKeyItems.RULE_USER_.getKey() + key);
    }

    public void removepRroc(String key) {
        redis.delete(RedisKeyItems.RULE_PROC_.getKey() + key);
    }
}
