/*
 * Mapper for session trigger rows; the recorder inserts and updates them, and the job-link thread
 * back-fills their keys.
 */
package com.calvizo.rpa.session.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.rpa.session.model.CdaSessionTrigger;

import org.springframework.stereotype.Repository;

@Repository
public interface CdaSessionTriggerMapper extends ISearchMapper<CdaSessionTrigger> {

}
