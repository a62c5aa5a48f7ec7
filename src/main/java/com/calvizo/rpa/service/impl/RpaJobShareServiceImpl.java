/*
 * Saves the share settings of a job for one user as an upsert: the existing share row for the job
 * and user pair is updated in place, otherwise a new row is inserted. Both branches write the
 * name, token, expiry time and password from the given value object.
 */
package com.calvizo.rpa.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.util.DateUtils;
import com.calvizo.rpa.mapper.RpaJobShareMapper;
import com.calvizo.rpa.model.RpaJobShare;
import com.calvizo.rpa.model.vo.RpaJobShareVo;
import com.calvizo.rpa.service.RpaJobShareService;

import java.sql.Timestamp;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 任务分享表 服务实现类
 * </p>
 *
 */
@Service
@Transactional
public class RpaJobShareServiceImpl extends ISearchServiceImpl<RpaJobShareMapper, RpaJobShare> implements RpaJobShareService {


    @Resource
    private RpaJobShareMapper rpaJobShareMapper;

    private static Pattern PATTERN = Pattern.compile("^[a-zA-Z0-9]{4}$");

    @Override
    public void shareJobSave(RpaJobShareVo shareVo) {
        QueryWrapper<RpaJobShare> queryShare = new QueryWrapper<>();
        queryShare.eq("job_id", shareVo.getJobId());
        queryShare.eq("user_id", shareVo.getUserId());
        // LIMIT 1 keeps selectOne from throwing when duplicate rows exist for the pair; the first
        // one returned is the row updated.
        queryShare.last("LIMIT 1");
        RpaJobShare count = rpaJobShareMapper.selectOne(queryShare);
        if (count != null) {
            UpdateWrapper<RpaJobShare> updateWrapper = new UpdateWrapper<>();
            // Only the columns set here are written, since the entity passed to update is null, so
            // CREATE_TIME keeps its first value. The status comes from the caller, so an existing
            // share can be reopened or closed.
            updateWrapper.eq("ID", count.getId());
            updateWrapper.set("USER_ID", shareVo.getUserId());
            updateWrapper.set("CUR_NAME", shareVo.getCurName());
            updateWrapper.set("STATUS", shareVo.getStatus());
            updateWrapper.set("SHARE_TOKEN", shareVo.getShareToken());
            updateWrapper.set("EXPIRY_TIME", shareVo.getExpiryTimeObj());
            updateWrapper.set("PASSWD", shareVo.getPasswd());
            updateWrapper.set("MODIFY_TIME", Timestamp.valueOf(DateUtils.full()));
            rpaJobShareMapper.update(null, updateWrapper);
        } else {
            RpaJobShare share = new RpaJobShare();
            share.setJobId(shareVo.getJobId());
            share.setUserId(shareVo.getUserId());
            share.setCurName(shareVo.getCurName());
            share.setShareToken(shareVo.getShareToken());
            // New shares always start open regardless of the given status, and only the creation
            // time is stamped.
            share.setStatus("open");
            share.setExpiryTime(shareVo.getExpiryTimeObj());
            share.setPasswd(shareVo.getPasswd());
            share.setCreateTime(DateUtils.getTimestamp());
            rpaJobShareMapper.insert(share);
        }
    }
}
