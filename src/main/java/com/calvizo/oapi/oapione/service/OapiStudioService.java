/*
 * Declares studio operations: a paged studio listing that returns OapiRobot rows, and an edit that
 * reports its outcome as a ResultStatus.
 */
package com.calvizo.oapi.oapione.service;

import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.oapi.oapione.model.OapiRobot;
import com.calvizo.oapi.oapione.model.vo.OapiStudioVo;

public interface OapiStudioService {

    PageResult<OapiRobot> getStudioList(OapiStudioVo studioVo);

    ResultStatus editStudio(OapiStudioVo studioVo);
}
