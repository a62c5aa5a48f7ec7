/*
 * Keeps a registry of housekeeper clients and their links to robot agents in step with what each
 * client reports. Listing filters rows by owner and alias. updateHouseKeeper upserts the client
 * row keyed by user and device code. updateDatas then reconciles the reported robot list against
 * the stored link rows: it unbinds agents that are no longer reported and sets connection and
 * management flags on the rest. Unbinding, in updateDatas and in deleteHouseKeeper, writes the
 * same reset columns and puts the agent read from the database into robotApiCache under its comm
 * token.
 */
package com.calvizo.rpa.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.calvizo.common.base.enums.HkWinStatus;
import com.calvizo.common.base.model.vo.ISearchEntityVo;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.util.RobotApiCache;
import com.calvizo.rpa.mapper.CdaAgentMapper;
import com.calvizo.rpa.mapper.HouseKeeperMapper;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.HkClientRef;
import com.calvizo.rpa.model.HouseKeeper;
import com.calvizo.rpa.model.vo.CdaAgentVo;
import com.calvizo.rpa.model.vo.HouseKeeperVo;
import com.calvizo.rpa.service.HouseKeeperService;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * HouseKeeper服务层接口实现
 * 
 */
@Service
public class HouseKeeperServiceImpl extends ISearchServiceImpl<HouseKeeperMapper, HouseKeeper> implements HouseKeeperService {

	@Autowired
	private HouseKeeperMapper houseKeeperMapper;
	
	@Autowired
	private CdaAgentMapper cdaAgentMapper;
	
	/**
	 * Cache keyed by an agent's comm token; this class only writes to it when an agent is unbound.
	 */
	@Autowired
	private RobotApiCache robotApiCache;

	@Override
	protected void initQueryParams(QueryWrapper<HouseKeeper> queryWrapper, UserDetailsVo tokenUser, ISearchEntityVo entityVo) {
		// A null search object returns before any filter is added, so even the owner restriction
		// below is skipped.
		if (null == entityVo) {
			return;
		}
		// Every user except the literal name admin sees only the rows whose USER_NAME is their
		// own.
		if (!"admin".equals(tokenUser.getUserName())) {
			queryWrapper.eq("USER_NAME", tokenUser.getUserName());
		}
		
		// The cast assumes callers pass a HouseKeeperVo; any other ISearchEntityVo type throws
		// ClassCastException here.
		HouseKeeperVo hkVo = (HouseKeeperVo) entityVo;
		if (StringUtils.isNotBlank(hkVo.getCondition())) {
			queryWrapper.like("HOUSEKEEPER_ALIAS", hkVo.getCondition());
		}
	}

	@Override
	protected void initExtInfos(List<HouseKeeper> dataList, UserDetailsVo tokenUser) {

	}

	/**
	 * 更新房管家客户端信息
	 * 
	 * @param userVo
	 * @param houseKeeperVo
	 * 
	 */
	@Override
	public void updateHouseKeeper(UserDetailsVo userVo, HouseKeeperVo houseKeeperVo) {
		// One row per user and device code is expected; limit 1 keeps MyBatis-Plus selectOne from
		// throwing when more than one row matches.
		QueryWrapper<HouseKeeper> queryWrapper = new QueryWrapper<>();
		queryWrapper.eq("USER_NAME", userVo.getUserName());
		queryWrapper.eq("DEVICE_CODE", houseKeeperVo.getDeviceCode());
		queryWrapper.last("limit 1");
		HouseKeeper keeper = houseKeeperMapper.selectOne(queryWrapper);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Absolute gap in milliseconds between server time and the client's reported clock, e.g. a
		// client 90 s ahead or behind gives 90000.
		long dealTime = Math.abs(System.currentTimeMillis() - houseKeeperVo.getClientTime());
		// For a new device the alias defaults to the user name, and the robot counts start at zero
		// until updateDatas fills them.
		if (null == keeper) {
			HouseKeeper houseKeeper = new HouseKeeper();
			houseKeeper.setHousekeeperAlias(userVo.getUserName());
			houseKeeper.setUserName(userVo.getUserName());
			houseKeeper.setConRobotNum(0L);
			houseKeeper.setUnConRobotNum(0L);
			houseKeeper.setDeviceCode(houseKeeperVo.getDeviceCode());
			houseKeeper.setWinUserName(houseKeeperVo.getWinUserName());
			houseKeeper.setDeviceIp(houseKeeperVo.getDeviceIp());
			houseKeeper.setRegisterTime(now);
			houseKeeper.setHkStatus("ok");
			houseKeeper.setRegisterClientTime(new Timestamp(houseKeeperVo.getClientTime()));
			houseKeeper.setDealTime(dealTime);
			houseKeeper.setLastHeartTime(now);
			houseKeeper.setCreateTime(now);
			houseKeeper.setModifyTime(now);
			houseKeeperMapper.insert(houseKeeper);
		} else {
			// An existing row keeps its alias and robot counts; only the identity, client time and
			// heartbeat fields are refreshed.
			keeper.setUserName(userVo.getUserName());
			keeper.setDeviceCode(houseKeeperVo.getDeviceCode());
			keeper.setWinUserName(houseKeeperVo.getWinUserName());
			keeper.setDeviceIp(houseKeeperVo.getDeviceIp());
			keeper.setRegisterClientTime(new Timestamp(houseKeeperVo.getClientTime()));
			keeper.setLastHeartTime(now);
			keeper.setModifyTime(now);
			// The stored offset is replaced only once the gap exceeds one minute: 90000 is saved,
			// while 30000 leaves the earlier value.
			if (dealTime > 1000*60) {
				keeper.setDealTime(dealTime);
			}
			houseKeeperMapper.updateById(keeper);
		}
	}

	/**
	 * 更新房管家数据
	 * 
	 * @param userVo
	 * @param keeper
	 * @param cdaAgentList
	 * 
	 */
	@Override
	public void updateDatas(UserDetailsVo userVo, HouseKeeper keeper, List<CdaAgentVo> cdaAgentList) {
		// 成功连接的终端数量
		long conSuc = 0;
		// 未连接成功的数量
		long unConect = 0;
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// 根据房管家id查询相关联的机器人
		List<Long> agentIds = houseKeeperMapper.getAgentIds(keeper.getId());
		// 数据库已经存在关联机器人
		if (!agentIds.isEmpty()) {
			// Collects the ids of linked agents that the client still reports; whatever remains in
			// agentIds after removal is treated as no longer attached.
			List<Long> removeList = new ArrayList<>();
			if (null != cdaAgentList) {
				for (CdaAgentVo agent : cdaAgentList) {
					// Only entries of client type robot are matched; the agent is looked up by
					// device code among manager robots, and the first result is used.
					if ("robot".equals(agent.getClientType())) {
						QueryWrapper<CdaAgent> queryWrapper = new QueryWrapper<>();
						queryWrapper.eq("agent_dcode", agent.getAgentDcode());
						queryWrapper.eq("agent_type", "robot");
						queryWrapper.eq("is_manager", true);
						List<CdaAgent> agentList = cdaAgentMapper.selectList(queryWrapper);
						if (agentList.isEmpty()) {
							continue;
						}
						Long agentId = agentList.get(0).getId();
						if (agentIds.contains(agentId)) {
							removeList.add(agentId);
						}
					}
				}
				agentIds.removeAll(removeList);
			}
			// Each stale agent is reset to UNBIND with its management flag cleared and its
			// connection time and message nulled, then its link to this keeper is removed; ids
			// whose agent row is missing are skipped and keep their link.
			if (!agentIds.isEmpty()) {
				for (Long agentId : agentIds) {
					CdaAgent cdaAgent = cdaAgentMapper.selectById(agentId);
					if (cdaAgent == null) {
						continue;
					}
					UpdateWrapper<CdaAgent> agentWrapper = new UpdateWrapper<>();
					agentWrapper.eq("id", cdaAgent.getId());
					agentWrapper.set("WIN_STATUS", HkWinStatus.UNBIND.getCode());
					agentWrapper.set("UNDER_MANAGERMENT", false);
					agentWrapper.set("LAST_CONN_TIME", null);
					agentWrapper.set("CONN_FAILE_MSG", null);
					agentWrapper.set("MODIFY_TIME", new Timestamp(System.currentTimeMillis()));
					cdaAgentMapper.update(null, agentWrapper);
					
					// The cache receives the agent as read by selectById above; agents with a
					// blank comm token are not cached.
					String commToken = cdaAgent.getCommToken();
					if (StringUtils.isNotBlank(commToken)) {
						robotApiCache.put(commToken, cdaAgent);
					}
					houseKeeperMapper.deleteByHkId(keeper.getId(), agentId);
				}
			}
		}
		// Second pass: each reported robot that resolves to a manager agent is counted, and its
		// status, connection time and failure message are staged on agentWrapper, which runs only
		// in the branches below.
		if (null != cdaAgentList) {
			for (CdaAgentVo agentSend : cdaAgentList) {
				if ("robot".equals(agentSend.getClientType())) {
					QueryWrapper<CdaAgent> queryWrapper = new QueryWrapper<>();
					queryWrapper.eq("agent_dcode", agentSend.getAgentDcode());
					queryWrapper.eq("agent_type", "robot");
					queryWrapper.eq("is_manager", true);
					List<CdaAgent> agentList = cdaAgentMapper.selectList(queryWrapper);
					if (agentList.isEmpty()) {
						continue;
					}
					CdaAgent agentOld = agentList.get(0);
					// Any status other than the success code, including null, counts as not
					// connected.
					if (HkWinStatus.SUCC.getCode().equals(agentSend.getConStatus())) {
						conSuc++;
					} else {
						unConect++;
					}
					UpdateWrapper<CdaAgent> agentWrapper = new UpdateWrapper<>();
					agentWrapper.eq("id", agentOld.getId());
					agentWrapper.set("WIN_STATUS", agentSend.getConStatus());
					agentWrapper.set("LAST_CONN_TIME", new Timestamp(agentSend.getConClientTime()));
					agentWrapper.set("CONN_FAILE_MSG", agentSend.getConFailedMsg());
					agentWrapper.set("MODIFY_TIME", new Timestamp(System.currentTimeMillis()));
					List<HkClientRef> hkClientList = houseKeeperMapper.getHkClientById(keeper.getId(), agentOld.getId());
					if (!hkClientList.isEmpty()) {
						HkClientRef hkClient = hkClientList.get(0);
						// On a success report the agent is put under management only if the link
						// was previously unconnected or successful; for any other previous link
						// status the staged wrapper never runs. updateOtherHkClient is then called
						// with false for this keeper and agent.
						if (HkWinStatus.SUCC.getCode().equals(agentSend.getConStatus())) {
							if (HkWinStatus.UNCONN.getCode().equals(hkClient.getWinStatus())) {
								agentWrapper.set("UNDER_MANAGERMENT", true);
								hkClient.setWinStatus(agentSend.getConStatus());
								hkClient.setUnderManagement(true);
								cdaAgentMapper.update(null, agentWrapper);
							}
							if (HkWinStatus.SUCC.getCode().equals(hkClient.getWinStatus())) {
								agentWrapper.set("UNDER_MANAGERMENT", true);
								hkClient.setWinStatus(HkWinStatus.SUCC.getCode());
								hkClient.setUnderManagement(true);
								cdaAgentMapper.update(null, agentWrapper);
							} 
							houseKeeperMapper.updateOtherHkClient(keeper.getId(), agentOld.getId(), false);
						}
						if (HkWinStatus.UNCONN.getCode().equals(agentSend.getConStatus())) {
							// An unconnected report clears management only when getHkCount returns
							// zero. Otherwise, and for any sent status that is neither success nor
							// unconnected, the agent row is left untouched while the link row is
							// still saved below.
							int count = houseKeeperMapper.getHkCount(keeper.getId(), agentOld.getId());
							if (count == 0) {
								if (HkWinStatus.SUCC.getCode().equals(hkClient.getWinStatus())) {
									agentWrapper.set("UNDER_MANAGERMENT", false);
									hkClient.setWinStatus(agentSend.getConStatus());
									hkClient.setUnderManagement(false);
									cdaAgentMapper.update(null, agentWrapper);
								}
								if (HkWinStatus.UNCONN.getCode().equals(hkClient.getWinStatus())) {
									agentWrapper.set("UNDER_MANAGERMENT", false);
									hkClient.setWinStatus(HkWinStatus.UNCONN.getCode());
									hkClient.setUnderManagement(false);
									cdaAgentMapper.update(null, agentWrapper);
								}
							}
						}
						houseKeeperMapper.updateHkClient(hkClient);
					} else {
						// New link: its stored win status starts as unconnected whatever was sent,
						// the management flag follows the sent status, and the agent row is always
						// updated.
						HkClientRef hkClientRef = new HkClientRef();
						hkClientRef.setHkId(keeper.getId());
						hkClientRef.setAgentId(agentOld.getId());
						hkClientRef.setWinStatus(HkWinStatus.UNCONN.getCode());
						if (HkWinStatus.SUCC.getCode().equals(agentSend.getConStatus())) {
							agentWrapper.set("UNDER_MANAGERMENT", true);
							hkClientRef.setUnderManagement(true);
							houseKeeperMapper.updateOtherHkClient(keeper.getId(), agentOld.getId(), false);
						} else {
							agentWrapper.set("UNDER_MANAGERMENT", false);
							hkClientRef.setUnderManagement(false);
						}
						houseKeeperMapper.addHkClient(hkClientRef);
						cdaAgentMapper.update(null, agentWrapper);
					}
				}
			}
		}
		// Counts come from this report alone and overwrite the previous totals; unmatched and
		// non-robot entries are in neither count.
		keeper.setConRobotNum(conSuc);
		keeper.setUnConRobotNum(unConect);
		keeper.setHkStatus("ok");
		keeper.setLastHeartTime(now);
		keeper.setModifyTime(now);
		houseKeeperMapper.updateById(keeper);
	}

	/**
	 * 根据机器人id查询关联的房管家
	 * 
	 * @param agentId
	 * @param winStatus
	 * @return HouseKeeper
	 * 
	 */
	@Override
	public HouseKeeper getHouseKeeper(Long agentId, String winStatus) {
		return houseKeeperMapper.getHouseKeeper(agentId, winStatus);
	}

	/**
	 * 删除房管家并解绑相关连得机器人
	 * 
	 * @param id
	 * 
	 */
	@Override
	public void deleteHouseKeeper(Long id) {
		// Each linked agent that still exists is reset to UNBIND and cached as in updateDatas, and
		// deleteByHkId is called with a null agent id; the housekeeper row itself is deleted last,
		// even when no agents are linked.
		List<Long> agentIds = houseKeeperMapper.getAgentIds(id);
		if (!agentIds.isEmpty()) {
			for (Long agentId : agentIds) {
				CdaAgent cdaAgent = cdaAgentMapper.selectById(agentId);
				if (cdaAgent != null) {
					UpdateWrapper<CdaAgent> agentWrapper = new UpdateWrapper<>();
					agentWrapper.eq("id", cdaAgent.getId());
					agentWrapper.set("WIN_STATUS", HkWinStatus.UNBIND.getCode());
					agentWrapper.set("UNDER_MANAGERMENT", false);
					agentWrapper.set("LAST_CONN_TIME", null);
					agentWrapper.set("CONN_FAILE_MSG", null);
					agentWrapper.set("MODIFY_TIME", new Timestamp(System.currentTimeMillis()));
					cdaAgentMapper.update(null, agentWrapper);
					
					String commToken = cdaAgent.getCommToken();
					if (StringUtils.isNotBlank(commToken)) {
						robotApiCache.put(commToken, cdaAgent);
					}
					houseKeeperMapper.deleteByHkId(id, null);
				}
			}
		}
		houseKeeperMapper.deleteById(id);
	}

	@Override
	public List<HkClientRef> getHkClientById(Long hkId, Long agentId) {
		return houseKeeperMapper.getHkClientById(hkId, agentId);
	}

	@Override
	public void updateHkClient(HkClientRef client) {
		houseKeeperMapper.updateHkClient(client);
	}

}
