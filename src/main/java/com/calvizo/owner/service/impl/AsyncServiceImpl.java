/*
 * Forwards a shared file to the receivers configured by the rules of its source process.
 * executeAsync loads those rules from ruleRedisUtils and fills one FileStorage. For each receiving
 * user and process it then calls insertFileForword, or insertFileForwordFail when the receiver's
 * status is not receive. A successful forward copies the physical file into the receiver's share
 * directory, saves the passed TRpaShareFile as that receiver's share-file row, and writes an
 * operation log and a success history row. Any exception during this falls back to a failure
 * history row. The same FileStorage and TRpaShareFile objects are mutated and reused for every
 * receiver.
 */
package com.calvizo.owner.service.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.github.pagehelper.util.StringUtil;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.enums.ShareFileLastOperType;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.FileConfig;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.owner.mapper.FileForwardHistoryMapper;
import com.calvizo.owner.mapper.RuleMapper;
import com.calvizo.owner.model.FileForwardHistory;
import com.calvizo.owner.model.FileStorage;
import com.calvizo.owner.model.Rule;
import com.calvizo.owner.model.RuleUsers;
import com.calvizo.owner.service.AsyncService;
import com.calvizo.owner.utils.RuleRedisUtils;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.TRpaShareFile;
import com.calvizo.rpa.service.RpaFileOptLogService;
import com.calvizo.rpa.service.RpaShareFileService;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.User;

import java.io.File;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 异步文件流转
 */
@Service
public class AsyncServiceImpl implements AsyncService {

    /**
     * Supplies the rule list for a source process code, and user details for a user ID given as a
     * string.
     */
    @Autowired
    private RuleRedisUtils ruleRedisUtils;

    @Resource
    private FileConfig fileConfig;

    @Autowired
    private RpaShareFileService rpaShareFileService;

    @Resource
    private FileForwardHistoryMapper fileForwardHistoryMapper;

    @Autowired
    private RpaFileOptLogService rpaFileOptLogService;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private RuleMapper ruleMapper;

    @Autowired
    private ProcessesMapper processesMapper;

    protected Log log = LogFactory.get(getClass());

    /**
     * Records a forward that did not happen, with the status key file.forward.fail. For type user,
     * fileStorage.getUserId() is a user ID, and the method fills the ID and alias. For type proc,
     * the same field holds a process code, and the method fills the code and name. Every
     * exception, including a missing process, is swallowed and logged only at debug level, and
     * then no history row is written.
     */
    void insertFileForwordFail(String type, FileStorage fileStorage) {
        try {
            //流转失败
            FileForwardHistory fileFor = new FileForwardHistory();
            fileFor.setFileId(fileStorage.getFileId());
            fileFor.setRuleId(fileStorage.getRuleId());
            fileFor.setFileType(fileStorage.getFileType());
            fileFor.setFileName(fileStorage.getFile().getName());
            fileFor.setReceiveTime(fileStorage.getReceiveTime());
            fileFor.setStatus("file.forward.fail");
            if (StringUtil.isNotEmpty(fileStorage.getJobNo())) {
                fileFor.setJobNo(fileStorage.getJobNo());
            }
            Timestamp now = DateUtils.getTimestamp();
            fileFor.setCreateTime(now);
            fileFor.setModifyTime(now);
            fileFor.setIsThird(fileStorage.isThird());
            if (type.equals("user")) {//员工
                // A non-numeric ID throws NumberFormatException here, which the catch below
                // absorbs.
                fileFor.setUserId(Long.valueOf(fileStorage.getUserId()));
                User user = ruleRedisUtils.getUserInfo(fileStorage.getUserId());
                fileFor.setUserName(user.getUserAlias());
            }
            if (type.equals("proc")) {//流程
                fileFor.setProcCode(fileStorage.getUserId());
                Processes proc = queryProc(fileStorage.getUserId());
                if (null == proc) {
                    // Throwing here skips the insert. The catch below turns it into a debug log
                    // only.
                    throw new ISearchException(ResultStatus.PROC_NOT_EXIT);
                }
                fileFor.setProcName(proc.getProcName());
            }
            fileForwardHistoryMapper.insert(fileFor);
        } catch (Exception e) {
            log.debug(e);
        }
    }

    /**
     * Copies the source file to one receiver and records the result. The shared TRpaShareFile
     * first loses its ID and its owner and process fields. This makes each save start without the
     * previous receiver's values; they are then refilled from the user or the process. Fields not
     * reset here carry over between receivers, because executeAsync passes the same object for
     * every receiver.
     */
    void insertFileForword(String type, FileStorage fileStorage, TRpaShareFile file) {
        //清空实体信息
        file.setId(null);
        file.setProcCode(null);
        file.setProcName(null);
        file.setOrgCode(null);
        file.setCreateUserId(null);
        file.setCreateUserName(null);
        file.setCurOrgName(null);

        String filefullName = fileStorage.getFile().getName();
        // lastIndexOf finds the final dot. For example, report.v2.pdf gives report.v2, and .env
        // gives index 0, so the base name is empty.
        int lastIndexOf = filefullName.lastIndexOf(".");
        //去掉扩展名，无扩展名时保留全名
        String fileName = lastIndexOf < 0 ? filefullName : filefullName.substring(0, lastIndexOf);
        try {
            //保存信息
            FileForwardHistory fileFor = new FileForwardHistory();
            fileFor.setFileId(fileStorage.getFileId());
            fileFor.setRuleId(fileStorage.getRuleId());
            fileFor.setFileType(fileStorage.getFileType());
            fileFor.setFileName(fileStorage.getFile().getName());
            fileFor.setReceiveTime(fileStorage.getReceiveTime());
            fileFor.setStatus("file.forward.true");
            if (StringUtil.isNotEmpty(fileStorage.getJobNo())) {
                fileFor.setJobNo(fileStorage.getJobNo());
            }

            // The branch matching type fills these. executeAsync only ever passes user or proc.
            String destFileName = "";
            String parentDir = "";
            if (type.equals("user")) {//员工
                fileFor.setUserId(Long.valueOf(fileStorage.getUserId()));
                User user = ruleRedisUtils.getUserInfo(fileStorage.getUserId());
                file.setCreateUserId(user.getId());
                file.setCreateUserName(user.getUserAlias());
                file.setOrgCode(user.getOrgCode());
                file.setCurOrgName(user.getOrgName());
                fileFor.setUserName(user.getUserAlias());
                //拼目录和新文件名称
                parentDir = rpaShareFileService.getFileParent(file.getMakeType(), type, fileStorage.getUserName(), null) + File.separator;
                destFileName = rpaShareFileService.getFileName(fileName, file.getFlieType(), user.getId(), null, file.getMakeType(), "no");
            }

            if (type.equals("proc")) {//流程
                fileFor.setProcCode(fileStorage.getUserId());
                Processes proc = queryProc(fileStorage.getUserId());
                if (null == proc) {
                    throw new ISearchException(ResultStatus.PROC_NOT_EXIT);
                }
                file.setOrgCode(proc.getOrgCode());
                file.setProcCode(proc.getProcCode());
                file.setProcName(proc.getProcName());
                file.setCurOrgName(proc.getCurOrgName());
                fileFor.setProcName(proc.getProcName());
                //拼目录和新文件名称
                parentDir = rpaShareFileService.getFileParent(file.getMakeType(), type, null, fileStorage.getUserId()) + File.separator;
                destFileName = rpaShareFileService.getFileName(fileName, file.getFlieType(), null, proc.getProcCode(), file.getMakeType(), "no");
            }
            //拼接目录位置，建新文件
            File dir = new File(parentDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            fileFor.setReceiveFileName(destFileName);
            // The stored path is relative to the share root. The configured share path is cut out
            // of parentDir, which is the same root executeAsync prepends when it resolves the
            // source file.
            fileFor.setReceiveFileAllPath(parentDir.replace(fileConfig.getShareFilePath(), "") + destFileName);
            File dest = new File(parentDir + destFileName);
            //创建目标文件
            dest.createNewFile();
            FileUtil.copy(fileStorage.getFile(), dest, true);//覆盖复制源文件

            // From here on, the share-file row points at the receiver's copy, not the source.
            file.setFileName(destFileName);
            file.setFileAllPath(fileFor.getReceiveFileAllPath());

            //成功
            Timestamp now = DateUtils.getTimestamp();
            fileFor.setCreateTime(now);
            fileFor.setModifyTime(now);
            fileFor.setIsThird(fileStorage.isThird());

            //按照员工或是流程进行add表。
            //t_rpa_share_file
            file.setCreateTime(now);
            file.setModifyTime(now);
            file.setLastOperTime(now);
            file.setLastOperTimeDesc(null);
            file.setLastOperType(ShareFileLastOperType.FORWARD.getValue());
            // The log call below reads file.getId() after this save, so it depends on save setting
            // the new row's ID on the object.
            rpaShareFileService.save(file);
            //日志t_rpa_file_opt_log
            //获取文件id,变动id,变动所属人,变动状态,组织,流程id,流程名称,操作状态,操作描述
            Long ruleId = fileStorage.getRuleId();
            Rule rule = ruleMapper.selectById(ruleId);
            // The description is made of a localized source-process fragment, then the rule's
            // fromProcessCode, then a localized forward fragment.
            String optDesc = SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.SOURCEPROCESS.getKey()) + rule.getFromProcessCode() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.FORWARDTOPRODUCE.getKey()); //FromProcessCode forward to product
            rpaFileOptLogService.addOneFileOptLog(file.getId(), null, null, file.getCurOrgName(),
                    file.getOrgCode(), null, file.getProcName(), ShareFileLastOperType.FORWARD.getDesc(), optDesc);
            // The success history row is inserted last. An exception in any earlier step therefore
            // produces a failure row instead, even if the copy or the share-file row were already
            // written.
            fileForwardHistoryMapper.insert(fileFor);
        } catch (Exception e) {
            log.error(e);
            // Any error, from a missing process to an I/O failure, is logged and then recorded as
            // a failed forward for the same receiver.
            insertFileForwordFail(type, fileStorage);
        }

    }

    @Override
    public void executeAsync(TRpaShareFile file) {
        //从缓存中获取源流程的流转规则列表
        List<Rule> list = ruleRedisUtils.getRule(file.getProcCode());
        //定义封装实体
        FileStorage fileStorage = new FileStorage();
        fileStorage.setFileId(file.getId());
        // The source location is the share root plus the file's stored relative path, the same
        // root insertFileForword strips when it builds receiver paths.
        fileStorage.setFile(new File(fileConfig.getShareFilePath() + file.getFileAllPath()));
        fileStorage.setThird(file.getIsThird());
        fileStorage.setJobNo(file.getJobNo());
        fileStorage.setFileType(file.getMakeType());
        fileStorage.setProcCode(file.getProcCode());
        // The time is taken once, so every receiver of this file records the same receive time.
        fileStorage.setReceiveTime(DateUtils.getTimestamp());
        //获取源流程名称作为源流程编码
        Processes proc = queryProc(file.getProcCode());
        if (null != proc) {
            file.setSourProcCode(proc.getProcName());
        }
        //清空，防止干扰。
        file.setJobNo(null);
        //按规则向接收用户和接收流程流转
        if (null != list) {
            for (Rule rule : list) {
                for (Map<String, Object> map : rule.getToUsers()) {
                    // String.valueOf accepts a userId stored as either a number or a string. A
                    // user missing from the table is skipped without any history row, unlike a
                    // refused receiver.
                    User user = userMapper.selectById(Long.valueOf(String.valueOf(map.get("userId"))));
                    if (null == user) {
                        //接收用户不存在时跳过该用户
                        continue;
                    }
                    // The status and loginName keys must be present. An exception here is not
                    // caught in this method, so it stops forwarding to all remaining receivers.
                    String status = map.get("status").toString();
                    fileStorage.setUserName(map.get("loginName").toString());
                    fileStorage.setRuleId(rule.getId());
                    // For user receivers, the userId field carries the user ID as a string. It is
                    // overwritten on each pass.
                    fileStorage.setUserId(map.get("userId").toString());
                    if (RuleUsers.RECEIVE.equals(status)) {//接收
                        //添加到接口表及其日志
                        insertFileForword("user", fileStorage, file);
                    } else {
                        insertFileForwordFail("user", fileStorage);
                    }
                }
                // Process receivers are not looked up here. A missing process surfaces inside
                // insertFileForword and becomes a failure row.
                for (Map<String, Object> map : rule.getToProcesses()) {
                    String status = map.get("status").toString();
                    fileStorage.setRuleId(rule.getId());
                    // For process receivers, the userId field carries the process code, which
                    // insertFileForword and insertFileForwordFail read when type is proc.
                    fileStorage.setUserId(map.get("procCode").toString());
                    if (RuleUsers.RECEIVE.equals(status)) {//接收
                        //添加到接口表
                        insertFileForword("proc", fileStorage, file);
                    } else {
                        insertFileForwordFail("proc", fileStorage);
                    }
                }
            }

        }
    }


    /**
     * Looks up a process by PROC_CODE. When several rows share a code, the first row returned is
     * used; no match gives null.
     */
    private Processes queryProc(String procCode) {
        //获取名称
        QueryWrapper<Processes> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("PROC_CODE", procCode);
        List<Processes> procList = processesMapper.selectList(queryWrapper);
        if (null != procList && !procList.isEmpty()) {
            return procList.get(0);
        }
        return null;
    }

}
