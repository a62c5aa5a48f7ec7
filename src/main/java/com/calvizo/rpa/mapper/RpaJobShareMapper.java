/*
 * Spring repository on ISearchMapper for RpaJobShare; it adds no methods of its own.
 */
package com.calvizo.rpa.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.rpa.model.RpaJobShare;

import org.springframework.stereotype.Repository;

@Repository
public interface RpaJobShareMapper extends ISearchMapper<RpaJobShare> {
}
