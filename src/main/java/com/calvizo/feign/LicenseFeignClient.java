package com.calvizo.feign;

import com.calvizo.common.ResultVo;
import com.calvizo.sys.model.License;
import com.calvizo.sys.model.query.LicenseQuery;
import com.calvizo.sys.model.vo.LicenseVo;

import java.util.Set;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 许可服务器（授权机）客户端，地址为设置 license.server.url
 */
@FeignClient(name = "license-server", url = "${license.server.url:http://127.0.0.1:8185}", path = "/license")
public interface LicenseFeignClient {

    /** 许可服务器所在机器的机器码 */
    @GetMapping("/getServerDcode")
    ResultVo<String> getServerDcode();

    /** 校验并解析许可文件内容 */
    @PostMapping("/checkAndParseLicText")
    ResultVo<License> checkAndParseLicText(@RequestBody LicenseQuery licenseQuery);

    /** 许可服务器缓存中的全部许可编号 */
    @GetMapping("/queryAllLicSn")
    ResultVo<Set<String>> queryAllLicSn();

    /** 许可服务器缓存中的许可 */
    @PostMapping("/findCacheLicense")
    ResultVo<License> findCacheLicense(@RequestBody LicenseVo licenseVo);
}
