package com.calvizo.sys.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.sys.model.License;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

/**
 * 许可证 Mapper
 */
@Repository
public interface LicenseMapper extends ISearchMapper<License> {

    /** 当前租户的全部许可 */
    List<License> queryAll();

    /** 设计器许可已用数减一（不小于0） */
    void unbundStudio(@Param("licSn") String licSn);
}
