/*
 * Manages upgrade jobs, each linking one upgrade package to a comma-separated list of
 * "agentNo::agentType::agentUncode" entries or to the "-all-" marker. Every job write (save,
 * disable, delete) ends in flushUppkgJobStorage, which rebuilds a Redis hash. That hash maps each
 * agent uncode, and "-all-", to the job whose package has the highest version. Agents call getInfo
 * to pick a job from that hash, pkgdown to get the package file path, and upResult to report the
 * outcome, which updates the job counters and the agent's version. versionCompare orders dotted
 * numeric version strings for both the flush and the lookup.
 */
package com.calvizo.sys.uppkg.service.impl;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.config.FileConfig;
import com.calvizo.rapi.model.vo.UpResultVO;
import com.calvizo.rpa.mapper.CdaAgentMapper;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.sys.uppkg.mapper.CdaAgentUpjobMapper;
import com.calvizo.sys.uppkg.mapper.CdaAgentUppkgMapper;
import com.calvizo.sys.uppkg.model.BlackStorage;
import com.calvizo.sys.uppkg.model.CdaAgentUpjob;
import com.calvizo.sys.uppkg.model.CdaAgentUppkg;
import com.calvizo.sys.uppkg.model.UppkgJobStorage;
import com.calvizo.sys.uppkg.model.vo.AgentSearchVO;
import com.calvizo.sys.uppkg.model.vo.JobDisableVO;
import com.calvizo.sys.uppkg.model.vo.JobInfoResult;
import com.calvizo.sys.uppkg.model.vo.UppkgJobResult;
import com.calvizo.sys.uppkg.model.vo.UppkgJobVO;
import com.calvizo.sys.uppkg.model.vo.UppkgVO;
import com.calvizo.sys.uppkg.service.CdaAgentUpjobService;
import com.calvizo.sys.uppkg.utils.UppkgRedisUtils;

import java.lang.reflect.InvocationTargetException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("CdaAgentUpjobService")
public class CdaAgentUpjobServiceImpl extends ISearchServiceImpl<CdaAgentUpjobMapper, CdaAgentUpjob> implements CdaAgentUpjobService {
    @Autowired
    private CdaAgentUpjobMapper cdaAgentUpjobMapper;
    @Autowired
    private UppkgRedisUtils uppkgRedisUtils;
    @Autowired
    private CdaAgentMapper cdaAgentMapper;
    @Autowired
    private CdaAgentUppkgMapper cdaAgentUppkgMapper;
    @Autowired
    private FileConfig fileConfig;

    /**
     * Pages jobs through the mapper and sets allAgent on each record in place, so the returned
     * list is the same one the page holds.
     */
    @Override
    public PageResult<UppkgJobResult> pageList(UppkgVO uppkgVo) {
        IPage<UppkgJobResult> iPage = new Page<UppkgJobResult>(uppkgVo.getPage(), uppkgVo.getSize());
        // Trims the condition on the caller's own VO, so the trimmed value stays visible to the
        // caller after the call.
        if (StringUtils.isNotEmpty(uppkgVo.getCondition())) {
            uppkgVo.setCondition(uppkgVo.getCondition().trim());
        }
        IPage<UppkgJobResult> pageList = cdaAgentUpjobMapper.getList(iPage, uppkgVo);
        List<UppkgJobResult> records = pageList.getRecords();
        for (UppkgJobResult uppkgJobResult : records) {
            // Reset to false first so every record carries a definite flag, and only the exact
            // "-all-" marker turns it on.
            uppkgJobResult.setAllAgent(false);
            if ("-all-".equals(uppkgJobResult.getUpRobots())) {
                uppkgJobResult.setAllAgent(true);
            }
        }
        return new PageResult<UppkgJobResult>(pageList.getRecords(), pageList.getTotal());
    }

    /**
     * Saves or updates a job after checking that the referenced package exists; otherwise it
     * throws UPPKG_JOB_RELATION_FAIL before anything is written.
     */
    @Override
    public void jobSave(UppkgJobVO uppkgJobVO) {
        CdaAgentUppkg uppkg = cdaAgentUppkgMapper.selectById(uppkgJobVO.getUppkgId());
        if (uppkg == null) {
            throw new ISearchException(ResultStatus.UPPKG_JOB_RELATION_FAIL);
        }
        CdaAgentUpjob cdaAgentUpjob = new CdaAgentUpjob();
        cdaAgentUpjob.setUpJobName(uppkgJobVO.getUpJobName());
        cdaAgentUpjob.setStatus(uppkgJobVO.getStatus());
        cdaAgentUpjob.setUpJobDesc(uppkgJobVO.getUpJobDesc());
        cdaAgentUpjob.setUppkgId(uppkgJobVO.getUppkgId());
        cdaAgentUpjob.setUpEndTip(uppkgJobVO.getUpEndTip());
        // The same formatted "now" fills both create and modify time, and on an update both are
        // sent again.
        String date = DateUtils.formatDate(DateUtils.getNow());
        cdaAgentUpjob.setCreateTime(Timestamp.valueOf(date));
        cdaAgentUpjob.setModifyTime(Timestamp.valueOf(date));
        // The all-agents flag takes precedence over any agent list; when the flag is false and the
        // list is empty, upRobots stays unset.
        if (uppkgJobVO.getAllAgent()) {
            cdaAgentUpjob.setUpRobots("-all-");
        } else if (CollectionUtils.isNotEmpty(uppkgJobVO.getAgentUncodeList())) {
            // Entries are expected in the agentNo::agentType::agentUncode form that agentList
            // builds. For example, ["1::robot::A","2::assistant::B"] joins to
            // "1::robot::A,2::assistant::B" once the trailing comma is removed.
            List<String> agentInfoList = uppkgJobVO.getAgentUncodeList();
            StringBuilder sb = new StringBuilder();
            for (String agent : agentInfoList) {
                String s = agent;
                sb.append(s).append(",");
            }
            cdaAgentUpjob.setUpRobots(sb.deleteCharAt(sb.length() - 1).toString());
        }
        // A present id means update and an absent one means insert.
        if (uppkgJobVO.getId() != null) {
            cdaAgentUpjob.setId(uppkgJobVO.getId());
            cdaAgentUpjobMapper.updateById(cdaAgentUpjob);
        } else {
            cdaAgentUpjobMapper.insert(cdaAgentUpjob);
        }
        // 刷新 Redis
        flushUppkgJobStorage();
    }

    /**
     * Lists candidate agents for a job: a non-empty uncode, type assistant, robot or scenes, and
     * optionally one org. When a search term is given, it also matches the alias with LIKE and
     * appends a raw "limit 15" to the SQL; without a search there is no limit.
     */
    @Override
    public List<CdaAgent> agentList(AgentSearchVO agentSearchVO) {
        String search = agentSearchVO.getSearch();
        if (StringUtils.isNotEmpty(search)) {
            search = search.trim();
        }
        QueryWrapper<CdaAgent> queryWrapper = new QueryWrapper<CdaAgent>();
        queryWrapper.isNotNull("AGENT_UNCODE");
        queryWrapper.ne("AGENT_UNCODE", "");
        queryWrapper.in("agent_type", "assistant", "robot", "scenes");
        if (StringUtils.isNotBlank(agentSearchVO.getOrgCode())) {
            queryWrapper.eq("org_code", agentSearchVO.getOrgCode());
        }
        if (StringUtils.isNotBlank(search)) {
            queryWrapper.like("AGENT_ALIAS", search);
            queryWrapper.last("limit 15");
        }
        List<CdaAgent> list = cdaAgentMapper.selectList(queryWrapper);
        if (CollectionUtils.isNotEmpty(list)) {
            for (CdaAgent cdaAgent : list) {
                // agentNo::agentType::agentUncode
                String upkg = cdaAgent.getAgentNo() + "::" + cdaAgent.getAgentType() + "::" + cdaAgent.getAgentUncode();
                cdaAgent.setUpkgAgentNo(upkg);
            }
        }
        return list;
    }

    /**
     * Loads a job into a VO. For a specific list, it resolves each stored entry back to an agent
     * with a query on uncode, number and type.
     */
    @Override
    public UppkgJobVO jobInfo(Long ids) throws InvocationTargetException, IllegalAccessException {
        CdaAgentUpjob cdaAgentUpjob = cdaAgentUpjobMapper.selectById(ids);
        UppkgJobVO result = new UppkgJobVO();
        // Set to false before copying, and set to true only when upRobots equals the "-all-"
        // marker.
        result.setAllAgent(false);
        BeanUtils.copyProperties(cdaAgentUpjob, result);
        if ("-all-".equals(cdaAgentUpjob.getUpRobots())) {
            result.setAllAgent(true);
        } else {
            String bot = cdaAgentUpjob.getUpRobots();
            List<String> list = new ArrayList<String>();
            List<Map<String, String>> listMap = new ArrayList<Map<String, String>>();
            if (StringUtils.isNotBlank(bot)) {
                String[] bots = bot.split(",");
                for (String s : bots) {
                    // Each entry must split into at least three "::" parts; a shorter entry throws
                    // ArrayIndexOutOfBoundsException.
                    String[] sp = s.split("::");
                    String agentNo = sp[0];
                    String agentType = sp[1];
                    String uncode = sp[2];
                    QueryWrapper<CdaAgent> queryWrapper = new QueryWrapper<>();
                    queryWrapper.eq("AGENT_UNCODE", uncode);
                    queryWrapper.eq("agent_no", agentNo);
                    queryWrapper.eq("agent_type", agentType);
                    List<CdaAgent> agentList = cdaAgentMapper.selectList(queryWrapper);
                    // An entry is kept only when a matching agent exists and has a non-blank
                    // alias, so entries for missing agents drop out of both returned lists.
                    if (CollectionUtils.isNotEmpty(agentList)) {
                        CdaAgent cdaAgent = agentList.get(0);
                        if (cdaAgent != null) {
                            if (StringUtils.isNotBlank(cdaAgent.getAgentAlias())) {
                                Map<String, String> map = new HashMap<>();
                                map.put("alias", cdaAgent.getAgentAlias());
                                // The "uncode" key holds the whole composite entry, not just the
                                // uncode part.
                                map.put("uncode", s);
                                map.put("agentName", cdaAgent.getAgentName());
                                list.add(s);
                                listMap.add(map);
                            }
                        }
                    }
                }
            }
            result.setAgentUncodeList(list);
            result.setAgentUncode(listMap);
        }
        return result;
    }

    /**
     * Builds an entity with only the id and status set, then rebuilds the Redis hash so the stored
     * jobs match the changed status.
     */
    @Override
    public void jobDisable(JobDisableVO jobDisableVO) {
        CdaAgentUpjob job = new CdaAgentUpjob();
        job.setId(jobDisableVO.getIds());
        job.setStatus(jobDisableVO.getStatus());
        cdaAgentUpjobMapper.updateById(job);
        //刷新Redis
        flushUppkgJobStorage();

    }

    @Override
    public void jobDel(Long ids) {
        cdaAgentUpjobMapper.deleteById(ids);
        // 刷新Redis
        flushUppkgJobStorage();
    }

    /**
     * Tells an agent whether to upgrade. The agent must exist by uncode; otherwise it throws
     * EXT_ROBOT_NOT_FIND.
     */
    @Override
    public JobInfoResult getInfo(String agentUncode) {
        JobInfoResult result = new JobInfoResult();

        QueryWrapper<CdaAgent> cdaAgentQueryWrapper = new QueryWrapper<>();
        cdaAgentQueryWrapper.eq("AGENT_UNCODE", agentUncode);
        List<CdaAgent> list = cdaAgentMapper.selectList(cdaAgentQueryWrapper);
        if (CollectionUtils.isEmpty(list)) {
            throw new ISearchException(ResultStatus.EXT_ROBOT_NOT_FIND);
        }
        UppkgJobStorage agentStorage = uppkgRedisUtils.uppkgHashGet(agentUncode);
        UppkgJobStorage allStorage = uppkgRedisUtils.uppkgHashGet("-all-");
        Long jobId = null;
        // With neither Redis entry present, the answer is "nothing" and no job id is set.
        if (agentStorage == null && allStorage == null) {
            result.setAction("nothing");
            return result;
        } else if (agentStorage != null && allStorage != null) {
            // The agent-specific job wins only when strictly newer, so a tie goes to the
            // all-agents job. For example, agent 1.10 against all 1.9 picks the agent job, while
            // 1.2 against 1.2 picks the all job.
            if (versionCompare(agentStorage.getVersion(), allStorage.getVersion()) > 0) {
                jobId = agentStorage.getID();
            } else {
                jobId = allStorage.getID();
            }
        } else if (agentStorage != null) {
            jobId = agentStorage.getID();
        } else {
            jobId = allStorage.getID();
        }
        // The returned version is read from the database by job id, not taken from the Redis
        // entry.
        String version = cdaAgentUpjobMapper.selectVersionById(jobId);
        result.setAction("update");
        result.setUpJobId(jobId);
        result.setVersion(version);
        return result;
    }

    /**
     * Resolves the package file for a job. It throws UPPKG_JOB_NOT_EXIST_FAIL when the job is
     * missing and UPPKG_NOT_EXIST_FAIL when its package is missing.
     */
    @Override
    public String pkgdown(Long upJobId) {
        CdaAgentUpjob cdaAgentUpjob = cdaAgentUpjobMapper.selectById(upJobId);
        if (cdaAgentUpjob == null) {
            throw new ISearchException(ResultStatus.UPPKG_JOB_NOT_EXIST_FAIL);
        }
        CdaAgentUppkg uppkg = cdaAgentUppkgMapper.selectById(cdaAgentUpjob.getUppkgId());
        if (uppkg == null) {
            throw new ISearchException(ResultStatus.UPPKG_NOT_EXIST_FAIL);
        }
        // Plain concatenation of the configured prefix and the stored path, with no separator
        // added between them.
        String filePath = fileConfig.getUppkgFile() + uppkg.getUppkgFilePath();
        if (StringUtils.isNotBlank(filePath)) {
            return filePath;
        } else {
            throw new ISearchException(ResultStatus.UPPKG_NOT_EXIST_FAIL);
        }
    }

    /**
     * Records an agent's upgrade outcome. The agent is checked before the job, so an unknown agent
     * reports EXT_ROBOT_NOT_FIND even when the job is also missing.
     */
    @Override
    public void upResult(UpResultVO upResultVO) {
        CdaAgentUpjob cdaAgentUpjob = cdaAgentUpjobMapper.selectById(upResultVO.getUpJobId());
        List<CdaAgent> agentList = cdaAgentMapper.selectList(new QueryWrapper<CdaAgent>().eq("AGENT_UNCODE", upResultVO.getAgentUncode()));
        if (CollectionUtils.isEmpty(agentList)){
            throw new ISearchException(ResultStatus.EXT_ROBOT_NOT_FIND);
        }
        if(cdaAgentUpjob==null){
            throw new ISearchException(ResultStatus.UPPKG_JOB_NOT_EXIST_FAIL);
        }
        // A fresh entity carries only the id, counters and modify time, so only those columns are
        // meant to change.
        CdaAgentUpjob job = new CdaAgentUpjob();
        job.setId(upResultVO.getUpJobId());
        if ("success".equals(upResultVO.getUpResult())) {
            CdaAgentUppkg uppkg = cdaAgentUppkgMapper.selectById(cdaAgentUpjob.getUppkgId());
            if (uppkg == null) {
                throw new ISearchException(ResultStatus.UPPKG_NOT_EXIST_FAIL);
            }
            // On success, the ok counter and the total counter each rise by one, computed from the
            // values read at the start of the call.
            job.setUpOkNums(cdaAgentUpjob.getUpOkNums() + 1L);
            // A null total is treated as 0, so the first report stores 1.
            if (cdaAgentUpjob.getUpNums() == null) {
                cdaAgentUpjob.setUpNums(0L);
            }
            job.setUpNums(cdaAgentUpjob.getUpNums() + 1L);
            CdaAgent cdaAgent = new CdaAgent();
            cdaAgent.setAgentVersion(uppkg.getUppkgVersion());
            // Sets the agent version to the package version on every agent row sharing this
            // uncode.
            cdaAgentMapper.update(cdaAgent, new QueryWrapper<CdaAgent>().eq("AGENT_UNCODE", upResultVO.getAgentUncode()));
        } else if ("failed".equals(upResultVO.getUpResult())) {
            if (cdaAgentUpjob.getUpNums() == null) {
                cdaAgentUpjob.setUpNums(0L);
            }
            // On failure, only the total count rises; any result other than "success" or "failed"
            // throws INVALID_PARAM.
            job.setUpNums(cdaAgentUpjob.getUpNums() + 1L);
        } else {
            throw new ISearchException(ResultStatus.INVALID_PARAM);
        }
        job.setModifyTime(DateUtils.getTimestamp());
        cdaAgentUpjobMapper.updateById(job);
    }


    /**
     * Rebuilds the Redis hash from the mapper's job list. For each key ("-all-" or an agent
     * uncode), it keeps the job with the highest package version; with equal versions, the job met
     * first stays because the comparison is strict. An empty job list clears Redis entirely.
     */
    public void flushUppkgJobStorage() {
        List<UppkgJobResult> cdaAgentUpjobs = cdaAgentUpjobMapper.getJobList();
        if (CollectionUtils.isNotEmpty(cdaAgentUpjobs)) {
            HashMap<String, UppkgJobResult> hashMap = new HashMap<String, UppkgJobResult>();
            for (UppkgJobResult uppkgJob : cdaAgentUpjobs) {
                String upRobots = uppkgJob.getUpRobots();
                // All-agents jobs compete only with one another under the single "-all-" key.
                if ("-all-".equals(upRobots)) {
                    UppkgJobResult mapJob = hashMap.get("-all-");
                    if (mapJob != null) {
                        if (versionCompare(uppkgJob.getUppkgVersion(), mapJob.getUppkgVersion()) > 0) {
                            hashMap.put("-all-", uppkgJob);
                        }
                    } else {
                        hashMap.put("-all-", uppkgJob);
                    }
                } else if (StringUtils.isNotBlank(upRobots)) {
                    // agentNo::agentType::agentUncode
                    String[] bots = upRobots.split(",");
                    if (bots != null && bots.length > 0) {
                        for (String bot : bots) {
                            String[] codes = bot.split("::");
                            // The third "::" part is the uncode, which is the key getInfo looks
                            // up.
                            String uncode = codes[2];
                            UppkgJobResult mapJob = hashMap.get(uncode);
                            if (mapJob != null) {
                                if (CdaAgentUpjobServiceImpl.versionCompare(uppkgJob.getUppkgVersion(), mapJob.getUppkgVersion()) > 0) {
                                    hashMap.put(uncode, uppkgJob);
                                }
                            } else {
                                hashMap.put(uncode, uppkgJob);
                            }
                        }
                    }
                }
            }
            // 遍历map set Redis
            setJobRedis(hashMap);
        } else {
            uppkgRedisUtils.deleteAll();
        }
    }

    /**
     * Clears all stored entries first, then writes one storage record per key holding the job id,
     * package version and file path.
     */
    private void setJobRedis(HashMap<String, UppkgJobResult> jobMap) {
        Set<String> keySet = jobMap.keySet();
        uppkgRedisUtils.deleteAll();
        for (String key : keySet) {
            UppkgJobResult uppkgJobResult = jobMap.get(key);
            UppkgJobStorage uppkg = new UppkgJobStorage();
            uppkg.setID(uppkgJobResult.getId());
            uppkg.setVersion(uppkgJobResult.getUppkgVersion());
            uppkg.setFilePath(uppkgJobResult.getUppkgFilePath());
            uppkgRedisUtils.uppkgHashSet(key, uppkg);
        }
    }

    /**
     * Returns false when any blacklist entry in Redis refers to this job id, and true otherwise,
     * including for an empty blacklist.
     */
    public boolean isDelete(Long jobId) {
        // 当前升级包是否处于黑名单中, 如果在就不能删除处于黑名单中的升级包
        Map<String, Object> map = uppkgRedisUtils.blackListGetMap();
        Set<String> keySet = map.keySet();
        for (String uncode : keySet) {
            BlackStorage blackStorage = (BlackStorage) map.get(uncode);
            if (blackStorage != null) {
                // Long.equals matches only another Long of the same value.
                if (blackStorage.getJobId().equals(jobId)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the version of the first agent with this uncode, one of the three types, and a
     * non-null version; an empty result makes get(0) throw IndexOutOfBoundsException.
     */
    public String getAgentVersionByUncode(String uncode) {
        QueryWrapper<CdaAgent> queryWrapper = new QueryWrapper<CdaAgent>();
        queryWrapper.eq("AGENT_UNCODE", uncode);
        // and() wraps the three ORed type checks in parentheses, so they do not loosen the uncode
        // match.
        queryWrapper.and(wrapper -> {
            wrapper.eq("agent_type", "assistant").or().eq("agent_type", "robot").or().eq("agent_type", "scenes");
        });
        queryWrapper.isNotNull("AGENT_VERSION");
        List<CdaAgent> list = cdaAgentMapper.selectList(queryWrapper);
        return list.get(0).getAgentVersion();
    }

    /**
     * 判断版本号大小
     * 1:v1>v2, 0:v1=v2, -1:v1<v2
     */
    public static int versionCompare(String v1, String v2) {
        try {
            // v1 is checked first, so two blank versions compare as -1, not 0.
            if (StringUtils.isBlank(v1)) {
                return -1;
            }
            if (StringUtils.isBlank(v2)) {
                return 1;
            }
            int num = 0;
            String[] s1 = v1.split("[.]");
            String[] s2 = v2.split("[.]");
            // All three branches just pick the shorter part count.
            if (s1.length > s2.length) {
                num = s2.length;
            } else if (s1.length < s2.length) {
                num = s1.length;
            } else {
                num = s1.length;
            }
            for (int i = 0; i < num; i++) {
                // A non-numeric part throws NumberFormatException, which the catch below turns
                // into an ISearchException with the AD_REPEAT_REQUEST status.
                Integer i1 = Integer.valueOf(s1[i]);
                Integer i2 = Integer.valueOf(s2[i]);
                if (i1 > i2) {
                    return 1;
                } else if (i1 < i2) {
                    return -1;
                }
            }
            if (s1.length > s2.length) {
                return 1;
            }
            if (s2.length > s1.length) {
                return -1;
            }
            return 0;
        } catch (Exception e) {
            throw new ISearchException(ResultStatus.AD_REPEAT_REQUEST);
        }
    }

    /**
     * Reduces agents to one per uncode, keeping the type with the lowest priority number
     * (assistant 1, robot 2, studio 3). For example, a robot followed by an assistant with the
     * same uncode leaves the assistant.
     */
    public Map<String, CdaAgent> agentFilter(List<CdaAgent> list) {
        HashMap<String, Integer> priorityh = new HashMap<String, Integer>();
        priorityh.put("assistant", 1);
        priorityh.put("robot", 2);
        priorityh.put("studio", 3);
        HashMap<String, CdaAgent> map = new HashMap<String, CdaAgent>();
        for (CdaAgent cdaAgent : list) {
            String uncode = cdaAgent.getAgentUncode();
            // Agents with a blank uncode are left out of the result.
            if (StringUtils.isNotBlank(uncode)) {
                CdaAgent robot = map.get(uncode);
                if (robot != null) {
                    Integer i1 = priorityh.get(robot.getAgentType());
                    Integer i2 = priorityh.get(cdaAgent.getAgentType());
                    // Replacement happens only on a strictly better priority, so between equal
                    // types the first one seen stays.
                    if (i1 > i2) {
                        map.put(uncode, cdaAgent);
                    }
                } else {
                    map.put(uncode, cdaAgent);
                }
            }
        }
        return map;
    }

}
