/*
 * Provides the license-user service with only its inherited behavior, run inside Spring
 * transactions through the class-level annotation.
 */
package com.calvizo.rpa.service.impl;

import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.rpa.mapper.LicenseUserMapper;
import com.calvizo.rpa.model.LicenseUser;
import com.calvizo.rpa.service.LicenseUserService;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 业务实现类：证书下发用户
 * </p>
 *
 */
@Service
@Transactional
public class LicenseUserServiceImpl extends ISearchServiceImpl<LicenseUserMapper, LicenseUser> implements LicenseUserService {
    @Resource
    private LicenseUserMapper licenseUserMapper;
}
