/*
 * Lists and edits designer (studio) records, which live in the same robot table and are told apart
 * by AGENT_TYPE studio. Listing pages the studio mapper's query with PageHelper; editing loads the
 * studio row, applies a new alias when one is given and writes the whole row back.
 */
package com.calvizo.oapi.oapione.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.oapi.oapione.mapper.OapiRobotMapper;
import com.calvizo.oapi.oapione.mapper.OapiStudioMapper;
import com.calvizo.oapi.oapione.model.OapiRobot;
import com.calvizo.oapi.oapione.model.vo.OapiStudioVo;
import com.calvizo.oapi.oapione.service.OapiRobotService;
import com.calvizo.oapi.oapione.service.OapiStudioService;
import com.calvizo.sys.mapper.LicenseMapper;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description 设计器SERVICE
 */
@Service
@Transactional
public class OapiStudioServiceImpl extends ServiceImpl<OapiRobotMapper, OapiRobot> implements OapiStudioService {

    @Autowired
    private LicenseCache licenseCache;
    @Autowired
    private LicenseMapper licenseMapper;
    @Autowired
    private OapiRobotService oapiRobotService;
    @Autowired
    private OapiStudioMapper oapiStudioMapper;
    @Autowired
    private OapiRobotMapper robotMapper;

    @Override
    public PageResult<OapiRobot> getStudioList(OapiStudioVo studiotVo) {
        // The page must be started right before getPageData, the query PageHelper then limits and
        // counts.
        PageHelper.startPage(studiotVo.getPage(), studiotVo.getSize());
        List<OapiRobot> list = oapiStudioMapper.getPageData(studiotVo);
        PageInfo<OapiRobot> pageInfo = new PageInfo<OapiRobot>(list);
        return new PageResult<OapiRobot>(list, pageInfo.getTotal());
    }

    @Override
    public ResultStatus editStudio(OapiStudioVo studioVo) {
        // 处理设计器数据
        QueryWrapper<OapiRobot> query = new QueryWrapper<>();
        query.eq("ID", studioVo.getId());
        // Matching on both id and type means a robot or scene id is reported as a missing studio.
        query.eq("AGENT_TYPE", "studio");
        OapiRobot robot = robotMapper.selectOne(query);
        if (robot == null) {
            throw new ISearchException(ResultStatus.STUDIO_NOT_EXIST);
        }
        // A blank alias leaves the stored alias unchanged; only a non-blank alias over 40
        // characters is rejected.
        if (!StringUtils.isBlank(studioVo.getStudioAlias())) {
            if (studioVo.getStudioAlias().length() > 40) {
                throw new ISearchException("设计器别名长度不得超过40字符");
            }
            robot.setAgentAlias(studioVo.getStudioAlias());
        }

        // updateById runs even when the alias is unchanged, writing the loaded entity back as is.
        robotMapper.updateById(robot);

        // Failures surface as a thrown ISearchException, so the returned status is always SUCCESS.
        return ResultStatus.SUCCESS;
    }
}
