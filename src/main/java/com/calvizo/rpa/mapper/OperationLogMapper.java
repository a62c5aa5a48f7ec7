/*
 * Operation-log access: a list filtered by an OperationLogVo, an earliest-date lookup from a
 * pastDay string, and deletion of the rows for a list of dates.
 */
package com.calvizo.rpa.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.rpa.model.OperationLog;
import com.calvizo.rpa.model.vo.OperationLogVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface OperationLogMapper extends ISearchMapper<OperationLog> {
    List<OperationLog> getPageData(OperationLogVo operationLogVo);

    String earlyDate(@Param("pastDay")String pastDay);

    void deleteIntervalDay(List<String> dateList);
}
