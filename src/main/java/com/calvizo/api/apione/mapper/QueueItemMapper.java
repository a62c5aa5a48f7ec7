package com.calvizo.api.apione.mapper;

import com.calvizo.api.apione.model.QueueItem;
import com.calvizo.common.base.mapper.ISearchMapper;

import org.springframework.stereotype.Repository;

/**
 * 队列项信息mapper
 */
@Repository
public interface QueueItemMapper extends ISearchMapper<QueueItem> {

}
