/*
 * MyBatis-Plus mapper for job records. BaseMapper gives the entity CRUD, and two extra list
 * queries return views rather than OapiRpaJob entities.
 */
package com.calvizo.oapi.oapithree.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calvizo.oapi.oapione.model.OapiRpaJob;
import com.calvizo.oapi.oapione.model.vo.OapiOpenJobVo;
import com.calvizo.oapi.oapione.model.vo.OapiPage;
import com.calvizo.oapi.oapithree.model.OapiJobListV3Vo;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public interface OapiRpaJobThreeMapper extends BaseMapper<OapiRpaJob> {
    /**
     * Each job row comes back as a column-name map, filtered by the version-three job list value
     * object.
     */
    List<Map<String,Object>> getPageData(OapiJobListV3Vo oApiJobListVo);

    /**
     * Maps rows straight into OapiOpenJobVo view objects, filtered and paged by the OapiPage
     * argument.
     */
    List<OapiOpenJobVo> openRecordJob(OapiPage oapiPage);
}
