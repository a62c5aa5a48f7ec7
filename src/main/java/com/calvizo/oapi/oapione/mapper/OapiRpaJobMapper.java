package com.calvizo.oapi.oapione.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.oapi.oapione.model.OapiRpaJob;
import com.calvizo.oapi.oapione.model.vo.OapiJobListVo;
import com.calvizo.oapi.oapione.model.vo.OapiOpenJobVo;
import com.calvizo.oapi.oapione.model.vo.OapiPage;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * 任务查看
 * 
 */
@Repository
public interface OapiRpaJobMapper  extends ISearchMapper<OapiRpaJob> {

    /**
     * 获取任务列表
     * @param param
     * @return
     */
    List<Map<String,Object>> getPageData(OapiJobListVo param);

    /**
     * 开启记录独立运行
     * @param page
     * @return
     */
    List<OapiOpenJobVo> openRecordJob(OapiPage page);

}
