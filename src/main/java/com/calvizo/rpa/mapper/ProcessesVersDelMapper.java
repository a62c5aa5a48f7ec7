/*
 * Spring repository on the project's ISearchMapper for ProcessesVersDel, with no methods added.
 */
package com.calvizo.rpa.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.rpa.model.ProcessesVersDel;

import org.springframework.stereotype.Repository;

@Repository
public interface ProcessesVersDelMapper extends ISearchMapper<ProcessesVersDel> {
}
