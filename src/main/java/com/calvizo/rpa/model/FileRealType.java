/*
 * Entity for one row of t_file_real_type, which pairs a file suffix with a content type. The
 * database generates id through IdType.AUTO.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 文件真实类型：上传文件的内容类型（Content-Type）含有 fileContentType 时，上传被拒绝
 */
@Data
@ApiModel("文件真实类型")
@TableName("t_file_real_type")
public class FileRealType {

    @TableId(type = IdType.AUTO)
    private Long id;

    @ApiModelProperty("文件类型（后缀）")
    private String fileType;

    @ApiModelProperty("内容类型")
    private String fileContentType;
}
