/*
 * Spring repository on ISearchMapper typed with JobRealRedoVo from the rapi model package.
 */
package com.calvizo.rpa.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.rapi.model.vo.JobRealRedoVo;

import org.springframework.stereotype.Repository;

@Repository
public interface RpaJobRedoMapper extends ISearchMapper<JobRealRedoVo> {

}
