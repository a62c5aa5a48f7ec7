/*
 * Checks uploaded files in three separate ways, each throwing ISearchException with its own status
 * on failure. It tests the declared suffix against a blacklist stored in system config, the file
 * name against characters illegal in paths, and the detected content type against a Redis hash of
 * type patterns. Callers choose which checks to run, and none returns a value.
 */
package com.calvizo.common.util;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.redis.RedisKeyItems;
import com.calvizo.common.redis.RedisUtils;
import com.calvizo.sys.sysconfig.mapper.SysConfigMapper;
import com.calvizo.sys.sysconfig.model.SysConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 文件安全校验
 */
@Component
public class FileUploadSecureUtil {

    private Log logger = LogFactory.get(this.getClass());

    @Resource
    private SysConfigMapper sysConfigMapper;

    @Autowired
    private RedisUtils redisUtils;

    /**
     * 后缀黑名单校验
     */
    public void queryBlacklist(String fileType){
        QueryWrapper<SysConfig> queryWrapper = new QueryWrapper<>();
        // Reads the first config row keyed fileBlacklist. Its value is a comma list such as
        // *.exe,*.bat, and a blank value or a lone * turns the check off.
        queryWrapper.eq("conf_key", "fileBlacklist");
        queryWrapper.last("limit 1");
        SysConfig config = sysConfigMapper.selectOne(queryWrapper);
        String conStr = config.getValStr();
        if(StringUtils.isNotBlank(conStr) && !"*".equals(conStr)){
            conStr = conStr.replace("*.", "");
            String[] conStrArr = conStr.split(",");
            // After *. is stripped, the example becomes [exe, bat]. Matching is exact and
            // case-sensitive, so EXE would pass.
            if(Arrays.asList(conStrArr).contains(fileType)){
                throw new ISearchException(ResultStatus.FILE_TYPE_ERROR);
            }
        }
    }

    /**
     * 非法字符校验
     */
    public void fileNameCheck(String fileName) {
        // Rejects any name that contains \ / : * ? " < > or | anywhere in the string.
        Pattern pattern= Pattern.compile("[\\\\/:\\*\\?\\\"<>\\|]");
        Matcher m = pattern.matcher(fileName);
        if (m.find())
            throw new ISearchException(ResultStatus.FILE_NAME_ILLEGAL);
    }

    /**
     * 获取并校验真实后缀
     */
    public void getFileType(InputStream is, String fileType) {
        List<String> typeList = new ArrayList<>();
        try {
            AutoDetectParser parser = new AutoDetectParser();
            // With no parsers registered, parse only runs type detection, which fills Content-Type
            // in the metadata without extracting content.
            parser.setParsers(new HashMap<>());
            Metadata metadata = new Metadata();
            parser.parse(is,new DefaultHandler(), metadata,new ParseContext());
            String contentType = metadata.get("Content-Type");
            Map<String,Object> all= redisUtils.hashGet(RedisKeyItems.FILE_REAL_TYPE.getKey());
            if(StringUtils.isNotBlank(contentType) && all!=null){
                for(Map.Entry<String, Object> entry:all.entrySet()){
                    // Every hash entry whose value occurs in the detected type is collected. For
                    // example, a value x-msdownload matches application/x-msdownload.
                    if(contentType.contains(String.valueOf(entry.getValue()))){
                        typeList.add(entry.getKey());
                    }
                }
            }
        } catch (Exception e) {
            // Failures in detection or Redis are only logged, which leaves the list empty so the
            // file passes.
            logger.debug(e);
        } finally {
            if(null != is){
                try {
                    // The stream is always closed here, so callers cannot reuse it afterwards.
                    is.close();
                } catch (IOException ee) {
                    logger.debug(ee);
                }
            }
        }
        if(!typeList.isEmpty()){
            throw new ISearchException(ResultStatus.FILE_TYPE_EDITED);
        }
    }

}
