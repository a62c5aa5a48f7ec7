/*
 * Spring repository for RpaProcOptLog records. Besides the ISearchMapper operations, it reads and
 * deletes log entries by process code, version and target type.
 */
package com.calvizo.rpa.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.rpa.model.RpaProcOptLog;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface RpaProcOptLogMapper extends ISearchMapper<RpaProcOptLog> {
    /**
     * <p>Description: 查询数据</p>
     * @return
     */
    RpaProcOptLog getProcOptLog(@Param("procCode") String procCode,@Param("procVer") String procVer,@Param("targetType") String targetType);

    List<RpaProcOptLog> getProOptLogList(@Param("targetType") String targetType,
			@Param("procCode") String procCode, @Param("procVer") String procVer);
    
    void deleteByCodeAndVer(@Param("procCode") String procCode,@Param("procVer") String procVer);
    
    /**
     * 文件编辑记录查询
     * @param procCode
     * @return
     */
    List<RpaProcOptLog> getProOptLogEdit(@Param("procCode") String procCode);
    
    /**
     * 获取最早日期
     * @return
     */
    String earlyDate(@Param("pastDay") String pastDay);
    
    void deleteIntervalDay(List<String> obList);
}
