package com.calvizo.rpa.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.rpa.model.SchCalScript;

/**
 * <p>
 *  服务类
 * </p>
 *
 */
public interface SchCalScriptService extends IService<SchCalScript> {

}
