/*
 * Spring repository for RpaStudio: generic MyBatis-Plus CRUD plus one paged listing that reads its
 * filters from the properties of an RpaStudioVo.
 */
package com.calvizo.rpa.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calvizo.rpa.model.RpaStudio;
import com.calvizo.rpa.model.vo.RpaStudioVo;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public interface RpaStudioMapper extends BaseMapper<RpaStudio> {
    /**
     * 获取分页数组  (分页查询也使用的)
     * @param pageVo
     * @return
     */
    public List<RpaStudio> getPageData(RpaStudioVo pageVo);

}
