/*
 * Reads named assets for robot clients, checking which robot or organization may see each one, and
 * lets clients overwrite a value when the asset allows it. Both paths resolve the asset through
 * getAssetByName and record the access in an Elasticsearch data-access index through addEsIndex.
 * Values of type "passwd" are held encrypted with SecretUtil: reads decrypt them, while writes
 * check the length on the plain text and then encrypt.
 */
package com.calvizo.api.apione.service.impl;

import cn.hutool.core.bean.BeanUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.calvizo.api.apione.mapper.AssetMapper;
import com.calvizo.api.apione.model.Asset;
import com.calvizo.api.apione.model.vo.AssetInfoVo;
import com.calvizo.api.apione.model.vo.SetupAssetVo;
import com.calvizo.api.apione.service.AssetService;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.exception.BizException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.ISearchUtils;
import com.calvizo.common.util.SecretUtil;
import com.calvizo.rpa.enums.RobotRange;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.service.ProcessesService;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.NotBlank;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 
 * <p>
 * 客户端用变量接口
 * 
 */
@Service
@Transactional
public class AssetServiceImpl extends ISearchServiceImpl<AssetMapper, Asset> implements AssetService {

	@Autowired
	private AssetMapper assetMapper;

	@Autowired
	private ElasticService elasticService;
	
	@Autowired
    @Lazy
	private ProcessesService processesService;

	@Override
	public AssetInfoVo findByAssetName(String orgCode,@NotBlank String assetName, String agentNo, String procCode, String jobNo,Long userId, String agentType) {
		// 读
		Asset asset = getAssetByName(orgCode,assetName, agentNo);
		// Indexing runs before decryption, so a password asset's value goes into the access record
		// in its stored, encrypted form.
		addEsIndex(asset, "read", agentNo, jobNo, procCode, userId, agentType);
		if (StringUtils.isNotBlank(asset.getAssetValue()) && "passwd".equals(asset.getAssetType())) {
			asset.setAssetValue(SecretUtil.desDecrypt(asset.getAssetValue()));
		}

		AssetInfoVo infoVo =new AssetInfoVo();
		BeanUtil.copyProperties(asset, infoVo);
		return infoVo;
	}

	@Override
	public boolean setupAssetValue(String orgCode,SetupAssetVo setupAssetVO, String agentNo, String procCode, Long userId,
            String agentType) {
	    // 写
        Asset asset = getAssetByName(orgCode,setupAssetVO.getAssetName(), agentNo);
        // Only the exact string "yes" permits client edits; any other value, null included,
        // rejects the write before anything is changed or indexed.
        if (!"yes".equals(asset.getIsClientEdit())) {
            log.error(" 变量不允许修改：{} ", setupAssetVO.getAssetName());
            throw new BizException(ResultStatus.ASSET_NOT_ALLOWED_UPDATE);
        }

        // The new value must not be null, since its length is read in both branches below.
        String assetValue = setupAssetVO.getAssetValue();
        asset.setModifyTime(new Timestamp(Calendar.getInstance().getTimeInMillis()));

        if ("passwd".equals(asset.getAssetType())) {
            if (assetValue.length() > Asset.LIMIT_PWD_SIZE) {
                log.error(" 变量密码长度100限制 ");
                throw new BizException(ResultStatus.PARAMETERS_ASSET_PWD_LIMIT.getCode(),ResultStatus.PARAMETERS_ASSET_PWD_LIMIT.getMsg(Asset.LIMIT_PWD_SIZE));
            }
            // 密码加密
            assetValue = SecretUtil.desEncrypt(assetValue);
            
            asset.setAssetValue(assetValue);
        } else {
            if (assetValue.length() > Asset.LIMIT_TEXT_SIZE) {
                log.error(" 变量文本长度4096限制 ");
                throw new BizException(ResultStatus.PARAMETERS_ASSET_TEXT_LIMIT.getCode(),ResultStatus.PARAMETERS_ASSET_TEXT_LIMIT.getMsg(Asset.LIMIT_TEXT_SIZE));
            }
            asset.setAssetValue(assetValue);
        }

        // The edit is indexed before the database update, so an access record exists even when the
        // update then matches no row; password values are recorded already encrypted.
        addEsIndex(asset, "edit", agentNo, setupAssetVO.getJobNo(), procCode, userId, agentType);
        UpdateWrapper<Asset> updateWrapper = new UpdateWrapper<>();
        // Rows are matched by asset name alone, the same key getAssetByName used to find the
        // asset.
        updateWrapper
                .set("ASSET_VALUE", asset.getAssetValue()).set("MODIFY_TIME", asset.getModifyTime())
                .eq("ASSET_NAME", asset.getAssetName());
        boolean flag = false;
        int aa = assetMapper.update(asset, updateWrapper);
        if (aa > 0) {
            flag = true;
        }
        return flag;
	}
	
	/**
	 * Builds one access event per call, keyed by a fresh UUID in data_no. It holds the asset's
	 * fields, the action ("read" or "edit"), the caller identifiers and the current time.
	 */
	private void addEsIndex(Asset asset, String action, String agentNo, String jobNo, String procCode,
            Long userId, String agentType) {
        Map<String, Object> document = new HashMap<>();
        String uuid = ISearchUtils.uuid();
        document.put("data_no", uuid);

        document.put("id", asset.getId());
        document.put("asset_name", asset.getAssetName());
        document.put("asset_value", asset.getAssetValue());
        document.put("asset_desc", asset.getAssetDesc());
        document.put("asset_type", asset.getAssetType());
        document.put("is_client_edit", asset.getIsClientEdit());
        document.put("is_python_exp", asset.getIsPythonExpr());

        document.put("access_time", DateUtils.esNowStr());
        document.put("data_module", "asset");
        document.put("action", action);
        document.put("proc_code", procCode);
        document.put("robot_no", agentNo);

        document.put("operator", userId);
        document.put("job_no", jobNo);
        document.put("agent_type", agentType);
        // The process name is added only when a process code was given and a process with that
        // code is found.
        if (StringUtils.isNotBlank(procCode)) {
            Processes processes = processesService.queryByCode(procCode);
            if (processes != null) {
                document.put("proc_name", processes.getProcName());
            }
        }
        // Indexing failures are caught and only logged, so an Elasticsearch error does not block
        // reading or writing an asset.
        try {
            elasticService.indexByMap(Elastic.ESKeyItems.DATA_ACCESS_INDEX.getTenantKey(), document);
        } catch (Exception e) {
            log.error("es异常：" + e.getMessage());
        }
    }
	
	/**
	 * 通过变量名 获取 变量信息
	 *
	 * @param orgCode
	 * @param assetName
	 * @param agentNo
	 * @return
	 */
	private Asset getAssetByName(String orgCode,String assetName, String agentNo) {
		// 根据变量名称查询变量
		QueryWrapper<Asset> assetQuery = new QueryWrapper<>();
		// The asset is found by name alone; robot and organization access are checked afterwards
		// against that row, and a missing row raises ASSET_NOT_EXIST.
		assetQuery.eq("ASSET_NAME", assetName);
		Asset at = baseMapper.selectOne(assetQuery);

		if (null == at) {
			throw new BizException(ResultStatus.ASSET_NOT_EXIST);
		}
		
		// 多机器人
        if (StringUtils.isNotEmpty(agentNo) && at.getRobotsNo().contains(agentNo)) {
            // A robot listed in the asset's robot numbers gets access regardless of its
            // organization.
            return at;
        }

		// Assets open to all robots admit a caller whose org code is blank or starts with the
		// asset's org code. For example, asset org "001" admits caller org "001002" but not "002".
		if (at.getRobotsNo().contains(RobotRange.ALL.getCode())
				&& (StringUtils.isBlank(orgCode) || orgCode.startsWith(at.getOrgCode()))) {
			// 所有机器人 、所有组织
		    return at;
		}
		// The department-wide range needs a non-blank caller org with the same prefix rule, so
		// unlike the rule above it refuses a blank org.
		if (at.getRobotsNo().contains(RobotRange.DEPTALL.getCode()) && StringUtils.isNotBlank(orgCode)
				&& orgCode.startsWith(at.getOrgCode())) {
			// 所有机器人 、(部门及下级部门)
		    return at;
		}

		// A call with no robot number is allowed by organization prefix alone, provided the asset
		// has an org code.
		if (StringUtils.isEmpty(agentNo) && StringUtils.isNotBlank(at.getOrgCode())
				&& StringUtils.isNotBlank(orgCode) && orgCode.startsWith(at.getOrgCode())) {
		    return at;
		}
	
		log.error(" [{}]部门 无权权限访问 [{}] 变量", orgCode, at.getAssetName());
		throw new BizException(ResultStatus.ASSET_NO_PERMISSION);
	}

}
