/*
 * Return-on-investment endpoints: saving and reading a per-tenant cost definition, a paged list,
 * and an Excel export. Every endpoint resolves the user from the accesstoken header. The list and
 * export endpoints also scope the QueryRobotSituationDto to the tenantId header and the caller's
 * org codes before calling ReturnOnInvestmentService. The list limits sort input to known fields
 * and directions, while export fills a classpath Excel template and streams it as the response
 * body.
 */
package com.calvizo.statistics.controller;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.support.ExcelTypeEnum;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.mybatisInterceptor.AuthUtils;
import com.calvizo.common.util.StringUtil;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.statistics.export.CustomerCellWriterHandler;
import com.calvizo.statistics.model.dto.CostConfigDto;
import com.calvizo.statistics.model.dto.QueryRobotSituationDto;
import com.calvizo.statistics.model.vo.ReturnOnInvestmentListVo;
import com.calvizo.statistics.service.ReturnOnInvestmentService;

import io.swagger.annotations.ApiOperation;

import java.net.URLEncoder;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("statistics/returnoninvestment")
public class ReturnOnInvestmentController extends PageController {

    private static final Logger log = LoggerFactory.getLogger(ReturnOnInvestmentController.class);

    @Resource
    private ReturnOnInvestmentService returnOnInvestmentService;

    @PostMapping("/costdefinition")
    @ApiOperation(value = "成本定义", notes = "成本定义")
    public ResultVo<?> costDefinition(@RequestHeader("accesstoken") String accessToken,
                                         @RequestHeader("tenantId") String tenantId,
                                         @RequestBody CostConfigDto costConfigDto){
        log.info("RobotExecSummaryController.costdefinition request param:{}", JSONObject.toJSONString(costConfigDto));
        try {
            // Only the lookup itself is needed; its result is unused, and the tenant comes from
            // the header rather than the user.
            findUserInToken(accessToken);
            costConfigDto.setTenantId(tenantId);
            return returnOnInvestmentService.costDefinition(costConfigDto);
        } catch (Exception e) {
            log.warn("exception", e);
            return ResultVo.error();
        }
    }

    @GetMapping("/costdefinition")
    @ApiOperation(value = "查询成本定义", notes = "查询成本定义")
    public ResultVo<?> queryCostDefinition(@RequestHeader("accesstoken") String accessToken,
                                          @RequestHeader("tenantId") String tenantId) {
        try {
            findUserInToken(accessToken);
            // The cost definition is read by the tenantId header alone; the user lookup result is
            // not used.
            return returnOnInvestmentService.queryCostDefinition(tenantId);
        } catch (Exception e) {
            log.warn("exception", e);
            return ResultVo.error();
        }
    }

    @PostMapping("/list")
    @ApiOperation(value = "投资回报列表 (分页)", notes = "投资回报列表 (分页)")
    public ResultVo<?> list(@RequestHeader("accesstoken") String accessToken,
                               @RequestHeader("tenantId") String tenantId,
                               @RequestBody QueryRobotSituationDto queryRobotSituationDto){
        try {
            // Allowed sort fields. Anything else, including a null field, is cleared so that no
            // unlisted name is passed on as sortField.
            List<String> sortList = Lists.newArrayList("runTimeSum", "runTimeSumDesc", "runDay", "runAvgDayTime",
                    "runAvgDayTimeDesc", "runAvgTimeDesc", "runAvgTime", "runCount", "artificialRunTime",
                    "artificialRunTimeDesc", "costSavings");
            if (sortList.contains(queryRobotSituationDto.getSortField())) {
                // The four ...Desc aliases map to their base field without touching sortType. For
                // example, sortField "runTimeSumDesc" with sortType "asc" ends as runTimeSum
                // ascending.
                if ("runTimeSumDesc".equals(queryRobotSituationDto.getSortField())) {
                    queryRobotSituationDto.setSortField("runTimeSum");
                } else if ("runAvgDayTimeDesc".equals(queryRobotSituationDto.getSortField())) {
                    queryRobotSituationDto.setSortField("runAvgDayTime");
                } else if ("runAvgTimeDesc".equals(queryRobotSituationDto.getSortField())) {
                    queryRobotSituationDto.setSortField("runAvgTime");
                } else if ("artificialRunTimeDesc".equals(queryRobotSituationDto.getSortField())) {
                    queryRobotSituationDto.setSortField("artificialRunTime");
                }
            } else {
                queryRobotSituationDto.setSortField(null);
            }
            // A non-blank sortType other than asc or desc, in any case, is dropped; for example,
            // "DESC" stays and "down" becomes null.
            if (StringUtil.isNoneBlank(queryRobotSituationDto.getSortType())
                    && !queryRobotSituationDto.getSortType().equalsIgnoreCase("asc")
                    && !queryRobotSituationDto.getSortType().equalsIgnoreCase("desc")) {
                queryRobotSituationDto.setSortType(null);
            }
            // The tenant and org codes from the header and token replace any values sent in the
            // body.
            queryRobotSituationDto.setTenantId(tenantId);
            UserDetailsVo userVo = findUserInToken(accessToken);
            queryRobotSituationDto.setOrgCode(AuthUtils.parseAuthDepts(userVo));
            return ResultVo.ok(returnOnInvestmentService.queryReturnOnInvestmentVoList(queryRobotSituationDto));
        } catch (Exception e) {
            log.warn("exception", e);
            return ResultVo.error();
        }
    }


    @GetMapping("/export")
    @ApiOperation(value = "投资回报列表导出", notes = "投资回报列表导出")
    public void export(@RequestHeader("accesstoken") String accessToken,
                                    @RequestHeader("tenantId") String tenantId,
                                    QueryRobotSituationDto queryRobotSituationDto,
                                    HttpServletResponse response) {
        log.info("ReturnOnInvestmentController.export request param:{}", JSONObject.toJSONString(queryRobotSituationDto));
        // These steps run outside the try, so a failing token lookup is not caught here and
        // propagates out of the handler.
        queryRobotSituationDto.setTenantId(tenantId);
        UserDetailsVo userVo = findUserInToken(accessToken);
        queryRobotSituationDto.setOrgCode(AuthUtils.parseAuthDepts(userVo));
        try {
            // Headers are set before getOutputStream is used, since they cannot change once the
            // response body starts.
            response.setContentType("application/octet-stream;charset=utf-8");
            response.setCharacterEncoding("utf-8");
            // URLEncoder uses form encoding, which turns spaces into '+', so those are rewritten
            // to %20 for the download name.
            String fileName = URLEncoder.encode("投资回报", "UTF-8").replaceAll("\\+", "%20");
            response.setHeader("Content-disposition", "attachment;filename=" + fileName + ".xlsx");
            ClassPathResource resource = new ClassPathResource("static/template.xlsx");
            // The workbook is written straight into the response stream, starting from the
            // static/template.xlsx layout.
            ExcelWriter excelWriter = EasyExcel.write(response.getOutputStream()).withTemplate(resource.getInputStream()).excelType(ExcelTypeEnum.XLSX).build();
            // Data goes to the template's first sheet, with CustomerCellWriterHandler registered
            // on it.
            WriteSheet writeSheet = EasyExcel.writerSheet(0).registerWriteHandler(new CustomerCellWriterHandler()).build();
            List<ReturnOnInvestmentListVo> bulkOutputData =  returnOnInvestmentService. exportReturnOnInvestmentVoList(queryRobotSituationDto);
            excelWriter.write(bulkOutputData, writeSheet);
            // Formulas carried by the template are marked for recalculation on open and are also
            // evaluated now, so their cells hold values that reflect the written rows.
            excelWriter.writeContext().writeWorkbookHolder().getWorkbook().setForceFormulaRecalculation(true);
            excelWriter.writeContext().writeWorkbookHolder().getWorkbook().getCreationHelper().createFormulaEvaluator().evaluateAll();
            // finish writes out and closes the workbook; without it the downloaded file would be
            // incomplete.
            excelWriter.finish();
        } catch (Exception e) {
            // Errors are only logged; any bytes already sent stay in the response, and no error
            // body is written.
            log.warn("exception", e);
        }
    }
}
