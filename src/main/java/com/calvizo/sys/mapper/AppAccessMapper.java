/*
 * Search mapper for AppAccess rows; getAppAccessList reads its filter values from the AppAccessVO
 * properties the mapped SQL refers to.
 */
package com.calvizo.sys.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.sso.model.AppAccess;
import com.calvizo.sso.model.vo.AppAccessVO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * APP权限表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface AppAccessMapper extends ISearchMapper<AppAccess> {
	List<AppAccess> getAppAccessList(AppAccessVO vo);
}
