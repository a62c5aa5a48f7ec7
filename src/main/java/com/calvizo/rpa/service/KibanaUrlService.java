/*
 * Extends the MyBatis-Plus IService for KibanaUrl with one lookup that builds a URL string from an
 * entity and the user's details.
 */
package com.calvizo.rpa.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.rpa.model.KibanaUrl;
import com.calvizo.sauth.model.vo.UserDetailsVo;

public interface KibanaUrlService extends IService<KibanaUrl> {

    String getKibanaUrl(KibanaUrl kibanaUrl, UserDetailsVo userDetails);
}
