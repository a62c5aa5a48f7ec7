/*
 * Purges data older than a configured number of retention days from Elasticsearch indices, MySQL
 * tables, recorded video directories and service log directories, then posts an alert about the
 * result. execute reads the retention setting and turns it into a yyyy-MM-dd cutoff string. It
 * passes that one string to clearEsIndex, clearMysqlRecords and clearServiceLogs in that order, so
 * an exception in any step skips the steps after it and leads to the failure alert. A Redis key
 * marks a run in progress and is removed in finally. Video and log cleanup both remove paths
 * through deleteRecursively.
 */
package com.calvizo.sys.task;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.BaseSchedule;
import com.calvizo.common.base.model.ISearchEntity;
import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.ElasticQuery;
import com.calvizo.common.elastic.ElasticResult;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.redis.RedisKeyItems;
import com.calvizo.common.redis.RedisUtils;
import com.calvizo.common.util.CommandUtil;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.common.util.StringUtil;
import com.calvizo.config.FileConfig;
import com.calvizo.config.ServerConfig;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.feign.SystemFeignClient;
import com.calvizo.rpa.service.CdaLogService;
import com.calvizo.rpa.service.OperationLogService;
import com.calvizo.rpa.service.RpaFileOptLogService;
import com.calvizo.rpa.service.RpaJobService;
import com.calvizo.rpa.service.RpaProcOptLogService;
import com.calvizo.rpa.session.model.CdaSession;
import com.calvizo.rpa.session.service.CdaSessionService;
import com.calvizo.sys.alert.AlertQueueProducer;
import com.calvizo.sys.mapper.HookAlertsSendLogMapper;
import com.calvizo.sys.model.EsIndexNode;
import com.calvizo.sys.sysconfig.model.SysConfig;
import com.calvizo.sys.sysconfig.service.SysConfigService;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.io.File;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 日志清理定时
 */
@Component
public class DataLogClearTask extends BaseSchedule{
    private final Log log = LogFactory.get(this.getClass());

    @Autowired
    private RedisUtils redisUtils;
    @Autowired
    private SysConfigService sysConfigService;
    @Autowired
    private AlertQueueProducer alertQueueProducer;
    @Autowired
    private ElasticService elasticService;

    @Autowired
    private SystemFeignClient systemFeignClient;
    @Autowired
    private FileConfig fileConfig;
    @Autowired
    private CdaLogService cdaLogService;
    @Autowired
    private OperationLogService operationLogService;
    @Autowired
    private RpaFileOptLogService rpaFileOptLogService;
    @Autowired
    private RpaProcOptLogService rpaProcOptLogService;
    @Autowired
    private CdaSessionService cdaSessionService;
    @Autowired
    private RpaJobService rpaJobService;
    @Autowired
    private ServerConfig serverConfig;
    @Autowired
    private HookAlertsSendLogMapper hookAlertsSendLogMapper;

    /**
     * 定时任务
     */
    @XxlJob(value = "DataLogClearTask", init = "init", destroy = "destroy")
    public void execute(String type){
        log.info("******************日志清理定时任务*******启动*******************");
        XxlJobHelper.log("DataLogClearTask starting .....");
        // These three strings are filled inside try or catch and read only after finally, where
        // they build the alert text.
        String i18nKeyDesc = "";
        String i18nKeyModule = "";
        String pastDateBar = "";
        try {
            // 防止重复执行
            String redisKey = (String)redisUtils.get(RedisKeyItems.DATA_CLEAR_RETENTION_TIME.getKey());
            // A non-blank value means another run holds the key. The exception thrown here is
            // caught below, so a rejected run still ends with a failure alert.
            if (!StringUtil.isBlank(redisKey)){
                log.error(ResultStatus.DATA_CLEAR_TASK_RUNNING.getMsg());
                throw new ISearchException(ResultStatus.DATA_CLEAR_TASK_RUNNING);
            }
            redisUtils.set(RedisKeyItems.DATA_CLEAR_RETENTION_TIME.getKey(), "");

            // 查询配置的数据有效期是多少天
            SysConfig config = sysConfigService.getOne(new LambdaQueryWrapper<SysConfig>().eq(SysConfig::getConfKey, RedisKeyItems.DATA_CLEAR_RETENTION_TIME.getKey()).last("LIMIT 1"));
            // A missing config row, a null value or zero days returns at once. finally still
            // deletes the Redis key, but the alert code after the try block is never reached.
            if (null == config || null == config.getValInt() || config.getValInt().equals(0)){
                log.warn("数据有效期配置为空或者为0天，无需清理");
                return;
            }
            // 计算出需要PastDate之前的数据

            String dateBar = DateUtils.getPastDate(config.getValInt(), "yyyy-MM-dd");
            // The cutoff is kept outside the try block so the alert can show it even when a later
            // step fails.
            pastDateBar = dateBar;

            log.warn("开始清理elasticsearch索引");
            // 第一步清理ES中的索引数据
            this.clearEsIndex(dateBar);

            log.warn("开始清理mysql表信息");
            // 第二步 清理历史数据
            this.clearMysqlRecords(dateBar);

            log.warn("开始清理应用日志");
            // 第三步 清理历史的日志
            this.clearServiceLogs(dateBar);
            // 清理完成插入一条消息通知
            i18nKeyDesc = "auto".equals(type) ? I18nKeyEnums.ALERT_AUTO_DATA_CLEAR_SUCCESS_INFO.getKey() : I18nKeyEnums.ALERT_IMMEDIATELY_DATA_CLEAR_SUCCESS_INFO.getKey();
            i18nKeyModule = I18nKeyEnums.ALERT_DATA_CLEAR_SUCCESS.getKey();

            log.warn("DataLogClearTask execute success ......");
            XxlJobHelper.handleSuccess("DataLogClearTask execute success ......");
        }catch (Exception e){
            // The same auto or immediate choice is made for the failure keys, so the alert always
            // reflects how the run was started.
            i18nKeyDesc = "auto".equals(type) ? I18nKeyEnums.ALERT_AUTO_DATA_CLEAR_FAILED_INFO.getKey() : I18nKeyEnums.ALERT_IMMEDIATELY_DATA_CLEAR_FAILED_INFO.getKey();
            i18nKeyModule = I18nKeyEnums.ALERT_DATA_CLEAR_FAILED.getKey();
            log.warn("DataLogClearTask execute failed: {}", e);
            XxlJobHelper.handleSuccess("DataLogClearTask execute failed");
        }finally {
            redisUtils.delete(RedisKeyItems.DATA_CLEAR_RETENTION_TIME.getKey());
            log.debug("******************日志清理定时任务*******结束*******************");
        }

        // 生成通告
        String alertModule = SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + i18nKeyModule);
        String dateStr = DateUtils.formatDate(DateUtils.parseDate(pastDateBar, "yyyy-MM-dd"), "yyyy年MM月dd日");
        String alertDesc = SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + i18nKeyDesc, dateStr);
        // The alert is saved at level "info" whether the run succeeded or failed.
        alertQueueProducer.saveAlerts(alertModule, "info", alertDesc);
    }

    /**
     * 清理ES的索引
     * @param dateStr
     */
    private void clearEsIndex(String dateStr){
        // The UTC form of the cutoff is computed once. Indices flagged as UTC compare against it,
        // and the others compare against the plain local date string.
        String dateUtcStr = DateUtils.esDateStr(dateStr, "yyyy-MM-dd");
        for (EsIndexNode indexNode : EsIndexNode.getIndexNodeList()){

            String dateParam = indexNode.getUTC() ? dateUtcStr : dateStr;

            // Each query matches documents whose date field is strictly before the cutoff, reading
            // page 1 with 5000 hits sorted newest first.
            ElasticQuery.ElasticQueryBuilder builder = ElasticQuery.ElasticQueryBuilder.newBuilder().index(indexNode.getIndexKey()).sort(indexNode.getIndexDateField(), Elastic.Order.desc).page(new ElasticQuery.ElasticPage(1, 5000));
            ElasticQuery query = builder.to(Elastic.Query.must, indexNode.getIndexDateField(), Elastic.Query.lt, dateParam).build();
            ElasticResult result = elasticService.query(query);
            // The delete is repeated with the same query, and the query is re-run until it reports
            // zero matches. Ending the loop depends on each delete actually removing matches.
            while (result.getTotal() > 0){
                elasticService.delete(query);
                result = elasticService.query(query);
            }
        }
    }


    /**************************清理mysql表信息**************************/
    /**
     * 清理mysql记录
     * @param dateStr
     */
    private void clearMysqlRecords(String dateStr){
        // 清理服务状态历史消息
        systemFeignClient.deleteByDate(dateStr);
        // 清理消息通告发送记录
        hookAlertsSendLogMapper.delete((Wrapper) new QueryWrapper<ISearchEntity>().lt("CREATE_TIME", dateStr));
        // 清除控制台历史登录日志和系统日志
        cdaLogService.remove((Wrapper) new QueryWrapper<ISearchEntity>().lt("CREATE_TIME", dateStr));
        // 清除操作日志
        operationLogService.remove((Wrapper) new QueryWrapper<ISearchEntity>().lt("CREATE_TIME", dateStr));
        // 清除文件操作日志
        rpaFileOptLogService.remove((Wrapper) new QueryWrapper<ISearchEntity>().lt("CREATE_TIME", dateStr));
        // 清除流程操作日志
        rpaProcOptLogService.remove((Wrapper) new QueryWrapper<ISearchEntity>().lt("CREATE_TIME", dateStr));
        // 清除历史视频数据
        // 首先拿到最早日期 如果最早日期小于 dateStr 则需要把之间的数据清除
        CdaSession cdaSession = cdaSessionService.getOne(
                new LambdaQueryWrapper<CdaSession>()
                        .lt(CdaSession::getCreateTime, dateStr)
                        .orderByAsc(CdaSession::getCreateTime)
                        .last("limit 1")
        );
        // The earliest expired session has to be read before session rows are removed below,
        // because its create time decides which video directories are deleted.
        if (null != cdaSession){
            // The timestamp becomes a yyyy-MM-dd string so it can be compared with the cutoff and
            // then stripped of dashes for getBetweenDates.
            String earlyDate = DateUtils.timeStampToDate(cdaSession.getCreateTime().getTime(),"yyyy-MM-dd");
            if (DateUtils.dateBefore(earlyDate, dateStr, "yyyy-MM-dd")){
                // 获取两个日期之间的日期
                List<String> dateList = DateUtils.getBetweenDates(earlyDate.replace("-",""), dateStr.replace("-",""), false);
                if (!dateList.isEmpty()){
                    // Each date string from the list names one video directory under the HTTP
                    // path, and each is removed in full.
                    dateList.forEach(this::clearVideotape);
                }
            }
        }
        // 清理会话表
        cdaSessionService.remove(new LambdaQueryWrapper<CdaSession>().lt(CdaSession::getCreateTime, dateStr));
        // 清理保留天数前的历史作业
        rpaJobService.remove((Wrapper) new QueryWrapper<ISearchEntity>().lt("CREATE_TIME", dateStr));

    }

    /**
     * 删除历史的视频文件
     * @param pastDate
     */
    private void clearVideotape(String pastDate){
        // The path is built by plain concatenation, so the configured HTTP path must end with a
        // separator for the date to land as a child directory.
        this.deleteRecursively(new File(serverConfig.getHttpPath()+pastDate));
    }

    /**
     * 递归删除文件或目录（符号链接只删除链接本身）
     * @param target
     */
    private void deleteRecursively(File target){
        // Symbolic links are not descended into, so only the link itself is removed and the tree
        // it points to is left alone.
        if (!Files.isSymbolicLink(target.toPath())){
            // listFiles returns null for a plain file or an unreadable directory, which ends the
            // recursion at that point.
            File[] children = target.listFiles();
            if (null != children){
                for (File child : children){
                    this.deleteRecursively(child);
                }
            }
        }
        // Children are removed first because deleting a non-empty directory fails. A failed delete
        // is logged only if the path still exists.
        if (!target.delete() && target.exists()){
            log.debug("删除文件失败： {}", target.getPath());
        }
    }


    /******************************清理历史日志*******************************/

    /**
     * 清除历史日志
     * @param dateStr
     */
    private void clearServiceLogs(String dateStr){
        // 清除system日志
        this.clearLogsFiles(fileConfig.getSystemLogPath(), dateStr, "\\.");
        // 清除 license的日志
        this.clearLogsFiles(fileConfig.getLicenseLogPath(), dateStr, "\\.");
        // 清除 xxljob的日志
        this.clearLogsFiles(fileConfig.getXxlJobLogPath(), dateStr, "\\.");
        // 清除 sso 的日志
        this.clearLogsFiles(fileConfig.getSsoLogPath(), dateStr, "\\.");
        // 清除 robot 的日志
        this.clearLogsFiles(fileConfig.getRobotLogPath(), dateStr, "\\.");
        // 清除 ic的日志
        this.clearLogsFiles(fileConfig.getIcLogPath(), dateStr, "\\.");
        // 清除 gateway的日志
        this.clearLogsFiles(fileConfig.getGatewayLogPath(), dateStr, "\\.");
        // 清除 FlowGateway的日志
        this.clearLogsFiles(fileConfig.getFlowGatewayLogPath(), dateStr, "\\.");
        // 清除 Console的日志
        this.clearLogsFiles(fileConfig.getConsoleLogPath(), dateStr, "\\.");
        // 清除isearch-es- 日志
        this.clearLogsFiles(fileConfig.getEsIsaPath(), dateStr, "isearch-es-");
        // 清除es历史日志 单独清理
        this.clearLogsFilesByLastModified(fileConfig.getEsPath(), dateStr, "\\.");
    }

    /**
     * 清理日志文件
     * @param path
     * @param pastDate
     */
    private void clearLogsFiles(String path, String pastDate, String split){
        // 循环遍历日志文件，获取日志文件中的文件名

        File file = new File(path);

        // list gives bare names, so deletion rebuilds the path as path plus name. The configured
        // path must therefore end with a separator.
        String[] fileList = file.list();

        if (null != fileList && fileList.length > 0){
            for (String fileName : fileList){
                String tmpFileName = fileName;
                // Everything from the last ".log" onward is dropped, unless ".log" starts the
                // name. For example "app.<date>.0.log" becomes "app.<date>.0".
                if (tmpFileName.lastIndexOf(".log") > 0){
                    tmpFileName = tmpFileName.substring(0, tmpFileName.lastIndexOf(".log"));
                }

                // split is a regular expression. With "\\." the example above splits on literal
                // dots into "app", "<date>" and "0".
                for (String date : tmpFileName.split(split)){
                    // 判断是否是日期 如果是 则不遍历了
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        // A token that is not a date throws ParseException, which is logged, and
                        // the next token is tried. parse reads from the start of the token and can
                        // accept trailing text.
                        df.parse(date);
                        // 判断这个日期 是否比  pastDate 之前还早
                        if (DateUtils.dateAfter(pastDate, date, "yyyy-MM-dd")){
                            // 如果日期在这个之前 则可以清理该文件
                            this.deleteRecursively(new File(path+fileName));
                        }
                        // The loop stops at the first token that parses as a date, whether or not
                        // the file was old enough to delete, so later tokens are never checked.
                        break;
                    }catch (ParseException e){
                        // Non-date tokens land here on every scan, so this debug line fires often
                        // and does not signal a real problem.
                        log.debug("根据日期名称删除日志文件失败： {}", e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * 日志清理  根据 日志文件的修改时间来判断
     * @param path
     * @param pastDate
     */
    private void clearLogsFilesByLastModified(String path, String pastDate, String split){
        File file = new File(path);
        // A missing or unreadable directory gives null and nothing is cleaned.
        File[] files = file.listFiles();
        if (null != files && files.length > 0){
            for (File f : files){
                String name = f.getName();
                String lastName = "";
                // lastIndexOf treats split as plain text, not as a regular expression. An entry
                // qualifies only when the text it cuts out after the last occurrence parses as an
                // int. Otherwise parseInt throws and the entry is kept.
                if (name.lastIndexOf(split) > 0){
                    lastName = name.substring(name.lastIndexOf(split) + 1);
                }

                try{
                    // 如果不是数字会抛出异常
                    Integer.parseInt(lastName);
                    // 获取最后的修改时间
                    String lastModified = DateUtils.timeStampToDate(f.lastModified(), "yyyy-MM-dd");
                    // 判断时间是否比传入时间之前
                    if (DateUtils.dateAfter(pastDate, lastModified, "yyyy-MM-dd")){
                        this.deleteRecursively(new File(path+name));
                    }
                }catch (Exception e){
                    log.debug("根据日期名称删除日志文件失败： {}", e.getMessage());
                }
            }
        }

    }

    /**
     * init and destroy are named in the XxlJob annotation and only delegate to BaseSchedule.
     */
    @Override
    public void init() {
        super.init();
    }

    @Override
    public void destroy() {
        super.destroy();
    }
}
