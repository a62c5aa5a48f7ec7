package com.calvizo.rpa.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.rpa.model.RpaTag;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * 类名: RpaTagMapper </br>
 * 描述: 标签Mapper</br>
 */
@Repository
public interface RpaTagMapper extends ISearchMapper<RpaTag> {
    /**
     * 查询标签列表
     *
     * @return
     */
    public List<RpaTag> queryTag(Long ownerTenant);
}
