/*
 * Gives the process-to-user mapping service two calls that pass straight to the mapper, each run
 * inside a Spring transaction through the class-level annotation.
 */
package com.calvizo.rpa.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.calvizo.rpa.mapper.ProcUserMapMapper;
import com.calvizo.rpa.model.ProcUserMap;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.vo.ProcessesVo;
import com.calvizo.rpa.service.ProcUserMapService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 业务实现类：用户与流程映射关系
 * </p>
 *
 */
@Service
@Transactional
public class ProcUserMapServiceImpl extends ServiceImpl<ProcUserMapMapper, ProcUserMap> implements ProcUserMapService {
    @Resource
    private ProcUserMapMapper procUserMapMapper;

    @Override
    public List<Processes> getProcUserMap(ProcessesVo processesVo) {
        // Returns the mapper's process list for the given filter unchanged.
        return procUserMapMapper.getProcUserMap(processesVo);
    }

    @Override
    public void removeByUserIds(List<Long> idList) {
        // Passes the whole id list to a single mapper call rather than making one call per id.
        procUserMapMapper.removeByUserIds(idList);
    }
}
