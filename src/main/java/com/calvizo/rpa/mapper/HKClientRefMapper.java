/*
 * Extends the project's ISearchMapper for HkClientRef and adds no methods of its own.
 */
package com.calvizo.rpa.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.rpa.model.HkClientRef;

public interface HKClientRefMapper extends ISearchMapper<HkClientRef> {
}
