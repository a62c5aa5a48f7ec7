/*
 * Extends the base search mapper for upgrade-job rows with a paged, filtered list, an unpaged list
 * and a String lookup by job id; the @Param names uppkg and jobId are how the mapped statements
 * reach those arguments.
 */
package com.calvizo.sys.uppkg.mapper;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.sys.uppkg.model.CdaAgentUpjob;
import com.calvizo.sys.uppkg.model.vo.UppkgJobResult;
import com.calvizo.sys.uppkg.model.vo.UppkgVO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 升级任务 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface CdaAgentUpjobMapper extends ISearchMapper<CdaAgentUpjob> {
    IPage<UppkgJobResult> getList(IPage<UppkgJobResult> page,@Param("uppkg")UppkgVO uppkg);
    List<UppkgJobResult> getJobList();
    String selectVersionById(@Param("jobId") Long jobId);
}
