/*
 * Serves pages of RPA assets and enriches each row before returning it: non-blank password-type
 * values are decrypted, the stored robot list in the form [001],[002] is turned into bare agent
 * numbers plus display aliases, and the organisation name is looked up by org code. getPageData
 * does this over a PageHelper-paged mapper query, while the initQueryParams and initExtInfos hooks
 * feed the inherited search flow with name filters and the same enrichment. The two paths differ:
 * getPageData scans trimmed tokens for the whole-range codes, whereas initExtInfos only recognises
 * those codes when they form the entire string.
 */
package com.calvizo.rpa.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.base.model.vo.ISearchEntityVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.util.SecretUtil;
import com.calvizo.rpa.enums.RobotRange;
import com.calvizo.rpa.mapper.AgentInfoMapper;
import com.calvizo.rpa.mapper.RpaAssetMapper;
import com.calvizo.rpa.model.RpaAsset;
import com.calvizo.rpa.model.vo.AgentVo;
import com.calvizo.rpa.model.vo.RpaAssetVo;
import com.calvizo.rpa.service.RpaAssetService;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RpaAssetServiceImpl extends ISearchServiceImpl<RpaAssetMapper, RpaAsset> implements RpaAssetService {

    @Resource
    private RpaAssetMapper rpaAssetMapper;
    @Resource
    private AgentInfoMapper agentInfoMapper;
    @Resource
    private OrgDefMapper orgDefMapper;


    @Override
    public PageResult<RpaAsset> getPageData(RpaAssetVo rpaAssetVo) {
        // PageHelper pages only the first query issued after startPage on this thread, so the
        // mapper call must follow directly; the alias and organisation lookups in the loop below
        // run unpaged.
        PageHelper.startPage(rpaAssetVo.getPage(), rpaAssetVo.getSize());
        List<RpaAsset> items = baseMapper.getPageData(rpaAssetVo);
        // The page info is built from the paged list before the loop and supplies the total row
        // count returned with the items.
        PageInfo<RpaAsset> pageInfo = new PageInfo<>(items);
        for (RpaAsset tAsset : items) {
            //密码类型的资产值解密后返回
            if (StringUtils.isNotBlank(tAsset.getAssetValue()) && "passwd".equals(tAsset.getAssetType())) {
                // The decrypted text replaces the value only on the returned object; nothing here
                // writes it back.
                tAsset.setAssetValue(SecretUtil.desDecrypt(tAsset.getAssetValue()));
            }

            /**
             * 字符串格式为: [001],[002],[003],[004]
             */
            String robotsNo = tAsset.getRobotsNo();
            // Example: "[001], [002]" splits into "[001]" and " [002]"; each token is trimmed
            // before use, so spaces after commas are tolerated, and blank tokens are skipped.
            String[] strArray = robotsNo.split(",");
            //记录真实的agentNo
            List<String> joins = new ArrayList<>();
            //记录agent别名
            List<String> agentAliasList = new ArrayList<>();
            for (int i = 0; i < strArray.length; i++) {
                if (StringUtils.isNotBlank(StringUtils.trimToEmpty(strArray[i]))) {
                    // A whole-range code anywhere in the list stops the scan and replaces the
                    // agent numbers collected so far with a single value; for the all code the
                    // alias list keeps any aliases added before it.
                    if (RobotRange.ALL.getCode().equals(StringUtils.trimToEmpty(strArray[i]))) {
                        joins.clear();
                        joins.add("all");
                        agentAliasList.add("all");
                        break;
                    }
                    if (RobotRange.DEPTALL.getCode().equals(StringUtils.trimToEmpty(strArray[i]))) {
                        joins.clear();
                        joins.add(RobotRange.DEPTALL.getCode());
                        agentAliasList.clear();
                        agentAliasList.add(RobotRange.DEPTALL.getCode());
                        break;
                    }
                    //取出真实的agentNo,去除[]
                    String robotsNoStr = StringUtils.trimToEmpty(strArray[i]).substring(1, StringUtils.trimToEmpty(strArray[i]).length() - 1);
                    joins.add(robotsNoStr);
                    //查询agent别名,为空时使用agentNo
                    String agentAlias = rpaAssetMapper.getAgentAlias(robotsNoStr);
                    // Example: tokens [001],[002] where only 001 has alias A give robot numbers
                    // "001,002" and aliases "A,002".
                    if (StringUtils.isBlank(agentAlias)) {
                        agentAlias = robotsNoStr;
                    }
                    agentAliasList.add(agentAlias);
                }
            }
            //查询机构名称
            QueryWrapper<OrgDef> orgDefQuery = new QueryWrapper<>();
            orgDefQuery.eq("org_code", tAsset.getOrgCode());
            // LIMIT 1 keeps selectOne from failing when several organisations share the code; with
            // no match the org name is left unset.
            orgDefQuery.last("LIMIT 1");
            OrgDef org = orgDefMapper.selectOne(orgDefQuery);
            if (org != null) {
                tAsset.setOrgName(org.getCurName());
            }
            tAsset.setRobotsNo(StringUtils.join(joins, ","));
            //组装实时的agent别名
            String lastAgentAlias = StringUtils.join(agentAliasList, ",");
            if (RobotRange.ALL.getCode().equals(lastAgentAlias)) {
                lastAgentAlias = RobotRange.ALL.getCode();
            } else if (RobotRange.DEPTALL.getCode().equals(lastAgentAlias)) {
                lastAgentAlias = RobotRange.DEPTALL.getCode();
            }
            tAsset.setAgentAlias(lastAgentAlias);
        }
        return new PageResult<>(items, pageInfo.getTotal());
    }

    @Override
    public String queryAgentAlias(String agentNo) {
        return rpaAssetMapper.getAgentAlias(agentNo);
    }

    @Override
    protected void initQueryParams(QueryWrapper<RpaAsset> queryWrapper, UserDetailsVo tokenUser, ISearchEntityVo entityVo) {
        // With no search object no filters are added; otherwise it is cast to RpaAssetVo, so
        // callers must pass that type.
        if (null == entityVo) {
            return;
        }

        RpaAssetVo assetVo = (RpaAssetVo) entityVo;
        if (StringUtils.isNotBlank(assetVo.getCondition())) {
            queryWrapper.like("ASSET_NAME", assetVo.getCondition());
        }
        // Both filters target ASSET_NAME and are combined with AND, so when both are given a name
        // must contain both texts.
        if (StringUtils.isNotBlank(assetVo.getAssetName())) {
            queryWrapper.like("ASSET_NAME", assetVo.getAssetName());
        }
    }

    @Override
    protected void initExtInfos(List<RpaAsset> dataList, UserDetailsVo tokenUser) {
        if (null == dataList) {
            return;
        }
        for (RpaAsset tAsset : dataList) {
            if (StringUtils.isNotBlank(tAsset.getAssetValue()) && "passwd".equals(tAsset.getAssetType())) {
                tAsset.setAssetValue(SecretUtil.desDecrypt(tAsset.getAssetValue()));
            }

            /**
             * 字符串格式为: [001],[002],[003],[004]
             */
            String robotsNos = tAsset.getRobotsNo();
            Map<Long, AgentVo> map = new HashMap<>();
            // Here the whole-range codes are matched only against the entire untrimmed string; the
            // agent map stays empty for them and for a blank list.
            if (RobotRange.ALL.getCode().equals(robotsNos)) {
                tAsset.setRobotsNo(RobotRange.ALL.getCode());
                tAsset.setAgentAlias(RobotRange.ALL.getCode());
            } else if (RobotRange.DEPTALL.getCode().equals(robotsNos)) {
                tAsset.setRobotsNo(RobotRange.DEPTALL.getCode());
                tAsset.setAgentAlias(RobotRange.DEPTALL.getCode());
            } else if (StringUtils.isNotBlank(robotsNos)) {
                //取出真实的agentNo,去除[]
                String[] split = robotsNos.split(",");
                StringBuilder robNos = new StringBuilder();
                StringBuilder robAlias = new StringBuilder();
                // Tokens are not trimmed here, so "[001], [002]" gives "001" and "[002".
                for (String no : split) {
                    String agentNo = no.substring(1, no.length() - 1);
                    robNos.append(agentNo);
                    robNos.append(",");
                    //查询agent信息及别名
                    List<AgentVo> agentVo = agentInfoMapper.selectAgentInfo(agentNo);
                    agentVo.stream().forEach(item -> {
                        map.put(item.getId(), item);
                        robAlias.append(item.getAgentAlias());
                        robAlias.append(",");
                    });
                }
                // Strips the trailing comma: [001],[002] gives "001,002".
                String realRobotNo = robNos.substring(0, robNos.length() - 1);
                tAsset.setRobotsNo(realRobotNo);
                // The alias falls back to the agent numbers only when no agent at all was found.
                if (robAlias.length() == 0) {
                    tAsset.setAgentAlias(realRobotNo);
                } else {
                    tAsset.setAgentAlias(robAlias.substring(0, robAlias.length() - 1));
                }
            }
            tAsset.setAgentInfo(map);
            //查询机构名称
            QueryWrapper<OrgDef> orgDefQuery = new QueryWrapper<>();
            orgDefQuery.eq("org_code", tAsset.getOrgCode());
            orgDefQuery.last("LIMIT 1");
            OrgDef org = orgDefMapper.selectOne(orgDefQuery);
            if (org != null) {
                tAsset.setOrgName(org.getCurName());
            }
        }
    }
}
