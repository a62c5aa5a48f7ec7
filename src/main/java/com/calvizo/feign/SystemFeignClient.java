package com.calvizo.feign;

import com.calvizo.common.ResultVo;
import com.calvizo.sys.model.AdConfig;
import com.calvizo.sys.model.HookAlerts;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * system 服务客户端（AD 同步、通知入库、历史数据清理），地址为设置 system.server.url
 */
@FeignClient(name = "system-server", url = "${system.server.url:http://127.0.0.1:8186}", path = "/system")
public interface SystemFeignClient {

    /** 按 AD 配置校验连接并同步 AD 用户、部门 */
    @PostMapping("/ad/detect")
    ResultVo<?> detect(@RequestBody AdConfig adConfig);

    /** 批量保存通知 */
    @PostMapping("/alerts/addBatch")
    ResultVo<?> addBatch(@RequestBody List<HookAlerts> hookAlerts);

    /** 删除该日期之前的历史通知 */
    @PostMapping("/alerts/deleteByDate")
    ResultVo<?> deleteByDate(@RequestParam("date") String date);
}
