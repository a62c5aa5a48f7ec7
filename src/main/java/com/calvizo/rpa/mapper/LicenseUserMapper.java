/*
 * Per-user license records: fetch one LicenseUser by user id and type, or delete a user's studio
 * or assistant entries.
 */
package com.calvizo.rpa.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.rpa.model.LicenseUser;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface LicenseUserMapper extends ISearchMapper<LicenseUser> {
    LicenseUser getCount(@Param("userId") Long userId, @Param("type") String type);

    void deleteStudio(@Param("userId") Long userId);

    void deleteAssistant(@Param("userId") Long userId);
}
