/*
 * Owner fields from the parent plus a file name select the files to download together.
 */
package com.calvizo.oapi.oapitwo.model.vo;

import com.calvizo.oapi.oapione.model.vo.OapiFileOwnerVo;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@ApiModel(description = "批量下载文件")
public class OapiShareFileBatchDownLoadV2Vo extends OapiFileOwnerVo {

    @ApiModelProperty("文件名")
    private String fileName;
}
