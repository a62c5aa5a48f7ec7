/*
 * Plain MyBatis-Plus BaseMapper for FileRealType, offering only the inherited generic CRUD.
 */
package com.calvizo.rpa.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calvizo.rpa.model.FileRealType;

public interface FileRealTypeMapper extends BaseMapper<FileRealType> {
}
