/*
 * Maps a file-type name sent from the front end to its FileTypeStatus code. Each of the seven
 * types is checked in turn, and a later match would overwrite an earlier one if two shared a name.
 * Blank input or a name matching none of them yields null. The method is static, so no bean
 * instance is needed to call it.
 */
package com.calvizo.rpa.utils;

import com.calvizo.rpa.enums.FileTypeStatus;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Rpa文件工具类
 **/
@Component
public class RpaFileUtils {

	/**
	 * 根据前台传来的文件类型名称返回对应的文件类型编码，未匹配时返回null
	 * 
	 * @param fileType 前台传过来的文件类型
	 * @return 返回类型
	 */
	public static String fileTypeDesc(String fileType) {
		String fileTypeS = null;
		if (StringUtils.isNotBlank(fileType)) {
			if (FileTypeStatus.WORD.getName().equals(fileType)) {
				fileTypeS = FileTypeStatus.WORD.getCode();
			}
			if (FileTypeStatus.EXCEL.getName().equals(fileType)) {
				fileTypeS = FileTypeStatus.EXCEL.getCode();
			}
			if (FileTypeStatus.PICTURE.getName().equals(fileType)) {
				fileTypeS = FileTypeStatus.PICTURE.getCode();
			}
			if (FileTypeStatus.TEXT.getName().equals(fileType)) {
				fileTypeS = FileTypeStatus.TEXT.getCode();
			}
			if (FileTypeStatus.PDF.getName().equals(fileType)) {
				fileTypeS = FileTypeStatus.PDF.getCode();
			}
			if (FileTypeStatus.PPT.getName().equals(fileType)) {
				fileTypeS = FileTypeStatus.PPT.getCode();
			}
			if (FileTypeStatus.COMPRESS.getName().equals(fileType)) {
				fileTypeS = FileTypeStatus.COMPRESS.getCode();
			}
		}
		return fileTypeS;
	}

}
