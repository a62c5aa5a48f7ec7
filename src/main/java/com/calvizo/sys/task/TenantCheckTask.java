/*
 * Rebuilds the tenant cache held by TenantProducer and removes stale entries. It first stores the
 * active default tenant under the fixed key "default_tenant", then pages through tenants 200 at a
 * time and stores each one under its tenant name. Last, it checks every cached name except the
 * default key against active rows and deletes names with none. @PostConstruct also runs the method
 * once at bean startup, on top of the XXL-Job triggers.
 */
package com.calvizo.sys.task;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.github.pagehelper.page.PageMethod;
import com.calvizo.common.base.BaseSchedule;
import com.calvizo.rpa.mapper.TenantMapper;
import com.calvizo.rpa.message.TenantProducer;
import com.calvizo.tenant.model.TenantInfo;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @description: 多租户数据检查任务
 */

@Component
public class TenantCheckTask extends BaseSchedule{

    private static final Logger logger = LoggerFactory.getLogger(TenantCheckTask.class);

    @Autowired
    private TenantMapper tenantMapper;

    @Autowired
    private TenantProducer tenantProducer;

    @PostConstruct
    @XxlJob("tenantCheckTask")
    public void execute() {
        XxlJobHelper.log("[多租户redis有效性检查定时任务----开始]");
        try {
            // minId tracks the largest tenant id read so far and sets where the next page starts.
            Long minId = 0l;

            //查找默认租户数据
            QueryWrapper<TenantInfo> mapper = new QueryWrapper<>();
            mapper.eq("default_flag",  TenantInfo.DEFAULT_TENANT_VAL);
            mapper.eq("tenant_status",  TenantInfo.STATUS_ON);
            // Expects at most one active tenant with the default flag; when none is found, the
            // default key is left as it was.
            TenantInfo tenant = tenantMapper.selectOne(mapper);
            if(tenant != null){
                // The fixed key lets the prune pass below recognise the default tenant and skip
                // it.
                tenantProducer.addDatas("default_tenant",tenant);
            }


            List<TenantInfo> tenantInfos;
            while ((tenantInfos = pageTenantInfos(minId)) != null && !tenantInfos.isEmpty()) {
                Iterator<TenantInfo> iterator = tenantInfos.iterator();
                while (iterator.hasNext()) {
                    TenantInfo sap = iterator.next();
                    Long id = sap.getId();
                    String tenantName = sap.getTenantName();
                    // The tenant name is the cache key, and the prune pass uses it to look the
                    // tenant up again.
                    tenantProducer.addDatas(tenantName,sap);
                    if(id.compareTo(minId) > 0){
                        minId = id;
                    }
                }
            }

            Map<String,Object> keys   = tenantProducer.keys();
            if(keys != null && !keys.isEmpty()){
                for ( Map.Entry<String, Object> entry : keys.entrySet()) {
                    String tenantName = entry.getKey();
                    // A null entry is skipped, so only stored tenants get the database check.
                    TenantInfo tenantInfo = tenantProducer.checkExistsKey(tenantName);
                    //不存在或默认租户(key 为固定)是不需要判断数据库存不存在
                    if(tenantInfo != null  && !"default_tenant".equals(tenantName)){
                        QueryWrapper<TenantInfo> queryWrapper = new QueryWrapper<>();
                        queryWrapper.eq("tenant_name", tenantName);
                        queryWrapper.eq("tenant_status", TenantInfo.STATUS_ON);
                        Integer cc = Math.toIntExact(tenantMapper.selectCount(queryWrapper));
                        // A name is dropped when no active tenant has it; the count is narrowed to
                        // int and throws if it goes past the int range.
                        if(cc <= 0){
                            tenantProducer.delVal(tenantName);
                        }
                    }
                }
            }

        }catch (Exception e){
            // Any failure ends the run and is reported to XXL-Job; the end marker in finally is
            // logged either way.
            logger.error("多租户redis有效性检查定时任务----异常",e);
            XxlJobHelper.handleFail("任务执行失败");
        }finally {
            XxlJobHelper.log("[多租户redis有效性检查定时任务-----结束]");
        }

    }

    private List<TenantInfo> pageTenantInfos(Long minId) {
        // startPage limits the next query to 200 rows. The loop only ends if getList(minId)
        // returns rows past minId and finally an empty page.
        PageMethod.startPage(1, 200);
        List<TenantInfo> tenantInfos = tenantMapper.getList(minId);
        return tenantInfos;
    }

}
