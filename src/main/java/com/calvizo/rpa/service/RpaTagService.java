package com.calvizo.rpa.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.rpa.model.RpaTag;

/**
 * <p>
 *  服务类
 * </p>
 *
 */
public interface RpaTagService extends IService<RpaTag> {

}
