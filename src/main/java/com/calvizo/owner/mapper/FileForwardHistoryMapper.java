package com.calvizo.owner.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.owner.model.FileForwardHistory;

import org.springframework.stereotype.Repository;

/*
 * 文件流转历史表 Mapper 接口
 */
@Repository
public interface FileForwardHistoryMapper extends ISearchMapper<FileForwardHistory> {
}
