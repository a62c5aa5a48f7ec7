package com.calvizo.owner.service;

import com.calvizo.common.exception.ISearchException;
import com.calvizo.rpa.model.ProcUserMap;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.util.List;
import java.util.Map;

/**
 * 流程负责人。流程负责人与机构以及用户绑定。
 */

public interface ProcessOwnerService {

    /**
     * 保存关系
     *
     * @param procCode        流程编码
     * @param procUserMapList 流程用户关系
     * @param adminUser       当前用户
     */
    void saveMappingRelationship(String procCode, List<ProcUserMap> procUserMapList,
            UserDetailsVo adminUser) throws ISearchException;

    /**
     * 查询记录
     *
     * @param procId   流程ID
     * @param procCode 流程编码
     * @param orgCode  机构码
     * @param userName 用户名
     * @return 返回
     */
    List<Map<String, Object>> record(Long procId, String procCode, String orgCode, String userName);


}
