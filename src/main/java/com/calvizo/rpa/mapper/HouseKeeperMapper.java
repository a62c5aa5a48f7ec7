/*
 * Queries and updates for house keepers and their links to agents, stored as HkClientRef rows
 * keyed by a house-keeper id and an agent id. Most methods take that id pair, so callers can list,
 * count, insert, update or delete links for one house keeper and agent. getHouseKeeper also
 * narrows its lookup by a winStatus string.
 */
package com.calvizo.rpa.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.rpa.model.HkClientRef;
import com.calvizo.rpa.model.HouseKeeper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface HouseKeeperMapper extends ISearchMapper<HouseKeeper> {

    List<Map<String, Object>> queryHk(@Param("deviceCode") String deviceCode,@Param("agentId") Long agentId);

    List<Long> getAgentIds(@Param("hkId") Long hkId);

    void deleteByHkId(@Param("hkId") Long hkId,@Param("agentId")Long agentId);

    void addHkClient(HkClientRef hkClientRef);

    HouseKeeper getHouseKeeper(@Param("agentId") Long agentId,
                               @Param("winStatus") String winStatus);

    List<HkClientRef> getHkClientById(@Param("hkId") Long hkId,
                                      @Param("agentId") Long agentId);

    void updateHkClient(HkClientRef hkClientRef);

    int getHkCount(@Param("hkId") Long hkId,
                   @Param("agentId") Long agentId);

    /**
     * Passes the id pair and a primitive boolean underManagement to the update; a boolean cannot
     * be null, so the flag is always given explicitly.
     */
    void updateOtherHkClient(@Param("hkId") Long hkId,
                             @Param("agentId") Long agentId,
                             @Param("underManagement") boolean underManagement);
}
