/*
 * Declares the MyBatis-Plus IService for KibanaPlaceholder entities, with no added methods.
 */
package com.calvizo.rpa.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.rpa.model.KibanaPlaceholder;

public interface KibanaPlaceholderService extends IService<KibanaPlaceholder> {

}
