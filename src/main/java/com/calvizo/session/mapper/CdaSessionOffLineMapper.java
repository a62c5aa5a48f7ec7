/*
 * Spring repository for offline recording rows; it declares nothing of its own and uses only what
 * ISearchMapper provides.
 */
package com.calvizo.session.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.session.model.CdaSessionOffLine;

import org.springframework.stereotype.Repository;

@Repository
public interface CdaSessionOffLineMapper extends ISearchMapper<CdaSessionOffLine> {

}
