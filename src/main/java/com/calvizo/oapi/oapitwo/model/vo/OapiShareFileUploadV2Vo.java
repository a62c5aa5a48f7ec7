/*
 * Multipart upload to an owner's shared files; uploadFile binds from the form part, and
 * isOverwrite, yes or no, says whether a same-named file is replaced.
 */
package com.calvizo.oapi.oapitwo.model.vo;

import com.calvizo.oapi.oapione.model.vo.OapiFileOwnerVo;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;
import org.springframework.web.multipart.MultipartFile;

@Getter
@Setter
@ApiModel(description = "上传文件")
public class OapiShareFileUploadV2Vo extends OapiFileOwnerVo {

    @ApiModelProperty("上传的文件")
    private MultipartFile uploadFile;

    @ApiModelProperty("同名文件是否覆盖 yes/no")
    private String isOverwrite;
}
