/*
 * Scheduled XXL-JOB handler that reads every FileRealType row and writes a map from file type to
 * content type into one Redis hash under the RedisKeyItems.FILE_REAL_TYPE key.
 */
package com.calvizo.sys.task;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.base.BaseSchedule;
import com.calvizo.common.redis.RedisKeyItems;
import com.calvizo.common.redis.RedisUtils;
import com.calvizo.rpa.mapper.FileRealTypeMapper;
import com.calvizo.rpa.model.FileRealType;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 定时任务：将文件真实类型配置缓存到Redis
 */
@Component
public class QueryFileTypeConfTask extends BaseSchedule {

    @Autowired
    private FileRealTypeMapper fileRealTypeMapper;

    @Autowired
    private RedisUtils redisUtils;

    public static final String FILE_REAL_TYPE = "fileRealType";

    @XxlJob(value = "QueryFileTypeConfTask", init = "init", destroy = "destroy")
    public void execute() {
        XxlJobHelper.log("QueryFileTypeConfTask starting .......");
        // A QueryWrapper with no conditions selects the whole table.
        QueryWrapper<FileRealType> queryWrapper = new QueryWrapper<>();
        List<FileRealType> all = fileRealTypeMapper.selectList(queryWrapper);

        Map<String, Object> typeMap = new HashMap<>();
        for (FileRealType type: all) {
            // Rows sharing a file type overwrite each other, so the last one returned wins; an
            // empty table gives an empty map.
            typeMap.put(type.getFileType(), type.getFileContentType());
        }

        // All entries are handed to Redis in one hashSet call.
        redisUtils.hashSet(RedisKeyItems.FILE_REAL_TYPE.getKey(), typeMap);

        // Success is reported once the hash write returns.
        XxlJobHelper.handleSuccess("QueryFileTypeConfTask execute success .....");
    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    public void destroy() {
        super.destroy();
    }
}
