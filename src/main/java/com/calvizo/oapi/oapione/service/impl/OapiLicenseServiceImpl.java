/*
 * Implements license support. findLicApplyInfo collects the device codes a license application
 * needs: codes of the online servers in the system server table, or this machine's own code when
 * none is online. It also reports whether more than one server is registered. getLicenseList pages
 * through license details.
 */
package com.calvizo.oapi.oapione.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.util.CustomDeviceCodeVerifier;
import com.calvizo.oapi.oapione.mapper.OapiLicenseMapper;
import com.calvizo.oapi.oapione.model.OapiLicense;
import com.calvizo.oapi.oapione.model.vo.LicenseApplyVo;
import com.calvizo.oapi.oapione.model.vo.LicenseDetailsVo;
import com.calvizo.oapi.oapione.model.vo.OapiPage;
import com.calvizo.oapi.oapione.service.OapiLicenseService;
import com.calvizo.sys.mapper.SystemServerMapper;
import com.calvizo.sys.model.SystemServer;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class OapiLicenseServiceImpl extends ISearchServiceImpl<OapiLicenseMapper,OapiLicense> implements OapiLicenseService {

    @Autowired
    private SystemServerMapper systemServerMapper;
    @Autowired
    private OapiLicenseMapper oapiLicenseMapper;
    /**
     * @Description=获取许可证申请相信息
     */
    @Override
    public LicenseApplyVo findLicApplyInfo() {
        String serverDcode = "";
        StringBuilder deviceCodeSb = new StringBuilder();
        int codeCount = 0;
        boolean isCluster = false;
        //判断是否集群
        QueryWrapper<SystemServer> queryWrapper = new QueryWrapper<>();
        // Counts all registered servers, online or not, and more than one marks a cluster. The
        // same wrapper is narrowed next, so this count must run before the STATUS filter is added.
        Long serverCount = systemServerMapper.selectCount(queryWrapper);
        if (serverCount > 1) {
            isCluster = true;
        }
        queryWrapper.eq("STATUS", "OnLine");
        List<SystemServer> list = systemServerMapper.selectList(queryWrapper);

        // With no online server, this falls back to this machine's own device code, so codeCount
        // is 1.
        if (list.isEmpty()) {
            CustomDeviceCodeVerifier dCodeVerifier = new CustomDeviceCodeVerifier();
            deviceCodeSb.append(",");
            deviceCodeSb.append(dCodeVerifier.getDeviceCode());
            codeCount++;
        } else {
            for(SystemServer server:list){
                // Servers with a blank code are skipped and not counted; for example, three online
                // servers with one blank code give codeCount 2.
                if (null != server && StringUtils.isNotBlank(server.getServerDcode())) {
                    deviceCodeSb.append(",");
                    deviceCodeSb.append(server.getServerDcode());
                    codeCount++;
                }
            }
        }
        // Each code was prefixed with a comma, and substring(1) drops the first one, so ",A,B"
        // becomes "A,B". The guard matters because substring(1) on an empty builder throws; with
        // no codes, serverDcode stays the empty string.
        if (codeCount>0) {
            serverDcode = deviceCodeSb.substring(1);
        }

        LicenseApplyVo applyVo = new LicenseApplyVo();
        applyVo.setCluster(isCluster);
        applyVo.setCodeCount(codeCount);
        applyVo.setServerDcode(serverDcode);
        return applyVo;
    }

    @Override
    public PageResult<LicenseDetailsVo> getLicenseList(OapiPage page) {
        // PageHelper pages only the next query, getPageData, which takes no filter arguments.
        PageHelper.startPage(page.getPage(), page.getSize());
        List<LicenseDetailsVo> list = oapiLicenseMapper.getPageData();
        PageInfo<LicenseDetailsVo> pageInfo = new PageInfo<>(list);
        return new PageResult<>(list,pageInfo.getTotal());
    }
}
