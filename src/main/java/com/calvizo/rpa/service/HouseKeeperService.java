/*
 * Declares the service contract for HouseKeeper records on top of the generic ISearchService,
 * adding update, delete and client-reference operations.
 */
package com.calvizo.rpa.service;

import com.calvizo.common.base.service.ISearchService;
import com.calvizo.rpa.model.HkClientRef;
import com.calvizo.rpa.model.HouseKeeper;
import com.calvizo.rpa.model.vo.CdaAgentVo;
import com.calvizo.rpa.model.vo.HouseKeeperVo;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.util.List;

public interface HouseKeeperService extends ISearchService<HouseKeeper> {

    /**
     *  修改房主
     * @param userDetails
     * @param houseKeeperVo
     */
    void updateHouseKeeper(UserDetailsVo userDetails, HouseKeeperVo houseKeeperVo);

    /**
     * 判断修改了房主哪些字段
     * @param userDetails
     * @param houseKeeper
     * @param agents
     */
    void updateDatas(UserDetailsVo userDetails, HouseKeeper houseKeeper, List<CdaAgentVo> agents);

    /**
     * Looks up one HouseKeeper from a numeric client id and a string key, so the return type
     * allows at most one match.
     */
    HouseKeeper getHouseKeeper(Long clientId, String houseKeep);

    /**
     *  删除房主
     * @param houseKeep
     */
    void deleteHouseKeeper(Long houseKeep);

    /**
     * Returns a list, so an id and client id pair may yield several HkClientRef rows or none.
     */
    List<HkClientRef> getHkClientById(Long id, Long clientId);

    void updateHkClient(HkClientRef hkClientRef);
}
