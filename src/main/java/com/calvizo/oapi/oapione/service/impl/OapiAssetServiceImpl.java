/*
 * Implements the open-API asset service on MyBatis-Plus, with Elasticsearch used for access
 * records. Listing pages through PageHelper and the mapper and decrypts password-type values
 * before returning them. validateParameter checks process code, robot number, dates and action in
 * that order and returns the first error. getVlog reshapes access-log hits, and
 * addDateAccessIndexToEs writes one access record per call.
 */
package com.calvizo.oapi.oapione.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.model.vo.ISearchEntityVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.ElasticException;
import com.calvizo.common.elastic.ElasticResult;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.ISearchUtils;
import com.calvizo.common.util.SecretUtil;
import com.calvizo.oapi.oapione.mapper.OapiAssetMapper;
import com.calvizo.oapi.oapione.mapper.OapiProcessesMapper;
import com.calvizo.oapi.oapione.mapper.OapiRobotMapper;
import com.calvizo.oapi.oapione.model.OapiAsset;
import com.calvizo.oapi.oapione.model.OapiProcesses;
import com.calvizo.oapi.oapione.model.OapiRobot;
import com.calvizo.oapi.oapione.model.vo.AssetVo;
import com.calvizo.oapi.oapione.model.vo.OapiAssetVo;
import com.calvizo.oapi.oapione.service.OapiAssetService;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 资产表 服务实现类
 * </p>
 *
 */
@Service
@Transactional
public class OapiAssetServiceImpl extends ServiceImpl<OapiAssetMapper, OapiAsset> implements OapiAssetService {
    /**
     * The process and robot mappers serve only the existence checks in validateParameter;
     * elasticService is used to write access records.
     */
    @Autowired
    private OapiProcessesMapper oapiProcessesMapper;
    @Resource
    private OapiRobotMapper robotMapper;
    @Autowired
    private ElasticService elasticService;
    @Override
    public PageResult<AssetVo> getAssetList(OapiAssetVo assetVo) {
        // Caps the page size at 100 and writes the change back into assetVo; for example, a
        // request for size 500 is queried as 100.
        if (assetVo.getSize() > 100) {
            assetVo.setSize(100);
        }
        // PageHelper pages only the next query on the thread, so startPage must stay directly
        // before getPageData.
        PageHelper.startPage(assetVo.getPage(), assetVo.getSize());
        List<AssetVo> list = baseMapper.getPageData(assetVo);
        for (AssetVo asset : list) {
            // Only non-blank values of type passwd are decrypted with SecretUtil.desDecrypt; other
            // types and blank values are returned as stored.
            if (StringUtils.isNotBlank(asset.getAssetValue())) {
                if ("passwd".equals(asset.getAssetType())) {
                    asset.setAssetValue(SecretUtil.desDecrypt(asset.getAssetValue()));
                }
            }
        }
        // PageInfo reads the total from the list PageHelper returned, so the total counts all
        // matching rows, not just this page.
        PageInfo<AssetVo> pageInfo = new PageInfo<>(list);
        return new PageResult<>(list,pageInfo.getTotal());
    }

    @Override
    public PageResult<OapiAsset> pageQuery(UserDetailsVo tokenUser, ISearchEntityVo jobVo) {
        return null;
    }

    @Override
    public ResultVo<String> getResultVo(String parmerterName, String parmeter) {
        // The message is the parameter name, then the status text, then the allowed values; for
        // example, getResultVo("action","create/edit/read") yields action, the status message,
        // then create/edit/read.
        return ResultVo.error(ResultStatus.PARAMETERS_NOT_ONLY_LEGALLY.getCode(), parmerterName + ResultStatus.PARAMETERS_NOT_ONLY_LEGALLY.getMsg() + parmeter);
    }

    @Override
    public PageResult<Map<String, Object>> getVlog(ElasticResult elasticResult) {

        List<Map<String, Object>> list = new ArrayList<>();

        // Maps output key to Elasticsearch field name; adding an entry here exposes one more field
        // in every row.
        Map<String,String> resultValue = new HashMap<>();
        resultValue.put("vlogAction", "action");
        resultValue.put("vlogRobotNo", "agent_name");
        resultValue.put("vlogProcess", "proc_name");
        resultValue.put("vlogJobNo",   "job_no");
        resultValue.put("vlogCreateTime", "access_time");

        for (Map<String, Object> hit : elasticResult.getHits()) {
            Map<String, Object> map = new HashMap<>();
            for (String key : resultValue.keySet()) {
                Object valueData = hit.get(resultValue.get(key));
                map.put(key, valueData == null ? "" : valueData);
            }
            list.add(map);
        }
        // The total is the Elasticsearch total, not the number of rows built here.
        return new PageResult<>(list, elasticResult.getTotal());
    }

    @Override
    public ResultVo<?> validateParameter(OapiAssetVo assetVo) {
        if (StringUtils.isNotBlank(assetVo.getProcCode())) {
            QueryWrapper<OapiProcesses> procQuery = new QueryWrapper<>();
            procQuery.eq("PROC_CODE", assetVo.getProcCode());
            // LIMIT 1 keeps selectOne from failing when several rows share the code; only
            // existence is checked.
            procQuery.last("LIMIT 1");
            OapiProcesses oapiProcess = oapiProcessesMapper.selectOne(procQuery);
            if (oapiProcess == null) {
                return ResultVo.error(ResultStatus.EXT_PROCESS_NOT_FIND);
            }
        }
        if (StringUtils.isNotBlank(assetVo.getRobotNo())) {
            QueryWrapper<OapiRobot> robotQuery = new QueryWrapper<>();
            // Runs the same existence check for the robot by AGENT_NO, with its own error status.
            robotQuery.eq("AGENT_NO", assetVo.getRobotNo());
            robotQuery.last("LIMIT 1");
            OapiRobot oapiRobot = robotMapper.selectOne(robotQuery);
            if (oapiRobot == null) {
                return ResultVo.error(ResultStatus.QUEUE_AGENT_NOT_EXITS);
            }
        }

        // From and to are checked only for a parseable format; their order is not compared.
        if (StringUtils.isNotBlank(assetVo.getFrom())) {
            if (!isLegalDate(assetVo.getFrom())) {
                return ResultVo.error(ResultStatus.INVALID_DATE_FORMART);
            }
        }
        if (StringUtils.isNotBlank(assetVo.getTo())) {
            if (!isLegalDate(assetVo.getTo())) {
                return ResultVo.error(ResultStatus.INVALID_DATE_FORMART);
            }
        }
        if (StringUtils.isNotBlank(assetVo.getAction())) {
            String action = assetVo.getAction();
            // The comparison is case-sensitive, so "Edit" is rejected with the create/edit/read
            // hint.
            if (!(action.equals("edit") || action.equals("create") || action.equals("read"))) {
                return getResultVo("action","create/edit/read");
            }
        }
        return ResultVo.ok();
    }

    private static boolean isLegalDate(String sDate){
        // A date is legal when DateUtils.parseDate returns non-null; which formats are accepted
        // depends on that utility.
        return DateUtils.parseDate(sDate) != null;
    }

    /**
     * 添加资产信息到Es中
     * @param oapiAsset
     * @param action
     */
    @Override
    public void addDateAccessIndexToEs(OapiAsset oapiAsset, String action) {
        // Builds one access-log document for the asset change. robot_no, proc_name and job_no are
        // set to empty strings because an asset change has no robot, process or job.
        Map<String, Object> documentAdd = new HashMap<>();
        // A new uuid on each call means each call adds a new document rather than updating an
        // existing one.
        String uuid = ISearchUtils.uuid();
        documentAdd.put("data_no", uuid);
        documentAdd.put("asset_name",oapiAsset.getAssetName());
        documentAdd.put("asset_value", oapiAsset.getAssetValue());
        documentAdd.put("asset_desc",oapiAsset.getAssetDesc());
        documentAdd.put("asset_type",oapiAsset.getAssetType());
        documentAdd.put("is_client_edit",oapiAsset.getIsClientEdit());
        documentAdd.put("is_python_exp",oapiAsset.getIsPythonExpr());
        // access_time comes from the asset's modify time formatted for Elasticsearch;
        // DeleteAssetInEsRunnable sorts on this field.
        documentAdd.put("access_time", DateUtils.esDateStr(oapiAsset.getModifyTime()));
        documentAdd.put("data_module", "asset");
        documentAdd.put("action", action);
        documentAdd.put("robot_no", "");
        documentAdd.put("proc_name", "");
        documentAdd.put("job_no", "");
        documentAdd.put("id", oapiAsset.getId());
        // The operator is the calling app's id and name.
        documentAdd.put("operator",oapiAsset.getAppId());
        documentAdd.put("operator_name",oapiAsset.getAppName());
        // Indexing failures are logged and not rethrown, so the caller sees no error even when no
        // record reaches Elasticsearch.
        try {
            elasticService.indexByMap(Elastic.ESKeyItems.DATA_ACCESS_INDEX.getTenantKey(), documentAdd);
        } catch (ElasticException e) {
            log.error("Opaiv1 :" +e.getMessage());
        }

    }
}
