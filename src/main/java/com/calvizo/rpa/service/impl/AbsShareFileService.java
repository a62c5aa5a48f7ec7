/*
 * Holds shared helpers for share-file services. It builds a dated upload directory under the
 * configured share root and rejects any directory that falls outside it. It picks a free numbered
 * file name by checking the entity's existing rows, and writes content through a temporary file.
 * It also keeps side records up to date: tag usage counts, job file-relation counts, and operation
 * logs in both the database and an Elasticsearch index. The four bookkeeping helpers catch and log
 * every Exception, so a failure there never reaches the caller's main operation.
 */
package com.calvizo.rpa.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.common.base.service.ISearchService;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.enums.ShareFileLastOperType;
import com.calvizo.common.util.DateUtils;
import com.calvizo.config.FileConfig;
import com.calvizo.rpa.mapper.RpaFileOptLogMapper;
import com.calvizo.rpa.mapper.RpaJobMapper;
import com.calvizo.rpa.mapper.RpaTagMapper;
import com.calvizo.rpa.model.RpaFileOptLog;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.RpaTag;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.User;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Generic over the entity T; buildFileRealName runs listMaps on T's table, so that table must have
 * the columns the method filters on.
 */
public class AbsShareFileService<M extends ISearchMapper<T>, T> extends ISearchServiceImpl<ISearchMapper<T>, T> implements ISearchService<T> {
	@Autowired
    private FileConfig fileConfig;
	@Autowired
	private UserMapper userMapper;
	@Autowired
	private ElasticService elasticService;
	@Autowired
	private RpaJobMapper rpaJobMapper;
	@Autowired
	private RpaFileOptLogMapper rpaFileOptLogMapper;
	@Autowired
	private RpaTagMapper rpaTagMapper;

	/**
	 * @Description 构建文件共享上传目录结构
	 * @Param makeType制作部门 upType类别(user为用户，其他为流程) userName用户名称 procCode流程编码
	 **/
	protected String buildParentDir(String makeType, String upType, String userName, String procCode) {

		StringBuilder filePathSb = new StringBuilder();

		// The root is concatenated directly with makeType, so if it lacks a trailing separator the
		// department joins its last segment (root "/data/share" plus "A" gives
		// "/data/shareA/..."); isInsideShareDir allows for this.
		String shareFilePath = this.fileConfig.getShareFilePath();

		//父目录
		filePathSb.append(shareFilePath);

		//制作部门
		filePathSb.append(makeType + File.separator);

		//类别(用户、流程)
		filePathSb.append(upType + File.separator);

		//用户名称
		if ("user".equals(upType)) {
			// Layout is root + makeType/ + upType/ + (userName when upType is "user", otherwise
			// procCode)/ + yyyyMMdd, e.g. "/data/share/A/user/bob/yyyyMMdd".
			filePathSb.append(userName);
		} else {
			//流程Code
			filePathSb.append(procCode);
		}

		filePathSb.append(File.separator);

		//上传日期
		filePathSb.append(DateUtils.formatDate(DateUtils.getNow(), "yyyyMMdd"));

		//构建成功目录
		String parentDir = filePathSb.toString();

		// The check runs on the normalized path before anything is created, so ".." segments in
		// makeType, userName or procCode that climb above the root cause an exception instead of a
		// directory.
		if (!isInsideShareDir(shareFilePath, parentDir)) {
			throw new IllegalArgumentException("文件目录不在共享目录范围内");
		}

		//如果目录不存在  创建目录
		File dir = new File(parentDir);
		if (!dir.exists() || !dir.isDirectory()) {
			// mkdirs also creates any missing intermediate directories (department, category,
			// owner).
			dir.mkdirs();
		}

		// The returned path ends with the date segment and carries no trailing separator.
		return parentDir;
	}

	private boolean isInsideShareDir(String shareFilePath, String dirPath) {
		// A null root becomes the empty string, which resolves to the current working directory.
		String baseDir = StringUtils.defaultString(shareFilePath);
		Path basePath = Paths.get(baseDir).toAbsolutePath().normalize();
		// When the root string does not end in a separator, the allowed base widens to its parent,
		// matching the separator-less join above: "/data/share" lets "/data/shareA/..." pass,
		// because the base becomes "/data".
		if (!baseDir.isEmpty() && !baseDir.endsWith("/") && !baseDir.endsWith(File.separator)
				&& null != basePath.getParent()) {
			basePath = basePath.getParent();
		}
		Path targetPath = Paths.get(dirPath).toAbsolutePath().normalize();
		// Path.startsWith compares whole name elements, so with the base "/data/share/", the path
		// "/data/sharex" does not count as inside.
		return targetPath.startsWith(basePath);
	}

	/**
	 * 覆盖写入：先写到目标旁的临时文件，写成后才删除旧文件（可为空）与目标文件并移入目标位置；失败时删除临时文件
	 */
	protected void writeReplacing(InputStream ins, File dest, File oldFile) throws IOException {
		// The temp file sits in the same directory as dest (dest path plus ".tmp"), so the final
		// move stays within one directory.
		File tmpFile = new File(dest.getPath() + ".tmp");
		try {
			FileUtils.copyInputStreamToFile(ins, tmpFile);
			// Old and destination files are deleted only after the whole stream has been written,
			// so a failed copy leaves both of them untouched.
			if (null != oldFile && oldFile.exists()) {
				oldFile.delete();
			}
			if (dest.exists()) {
				dest.delete();
			}
			// Commons IO moveFile refuses an existing target, which is why dest was deleted first.
			FileUtils.moveFile(tmpFile, dest);
		} catch (IOException e) {
			// Any IOException removes the temp file, then is rethrown unchanged.
			FileUtils.deleteQuietly(tmpFile);
			throw e;
		}
	}

	/**
	 * @Description 构建上传文件真实名称
	 * @Param fileName 源文件名称 fileType源文件扩展名 userId创建用户ID procCode流程编码 makeType制作部门 isOverwrite是否覆盖文件
	 **/
	protected String buildFileRealName(String fileName, String fileType, Long userId, String procCode, String makeType, String isOverwrite) {
		// Stays null, and is returned as null, when isOverwrite is neither "no" nor "yes".
		String newFileName = null;
		String fileAllName = fileName;
		// A blank type gives a full name with no dot; otherwise the name is fileName + "." +
		// fileType.
		if (StringUtils.isBlank(fileType)) {
			fileType = "";
		} else {
			fileAllName = fileName + "." + fileType;
		}
		if ("no".equals(isOverwrite)) {
			QueryWrapper<T> fileQuery = new QueryWrapper<T>();
			if (StringUtils.isNotBlank(fileType)) {
				fileQuery.eq("flie_type", fileType);
			} else {
				fileQuery.isNull("flie_type");
			}
			// Candidates are rows with the same extension (or a null extension), the same
			// department, optionally the same creator and process, and a name starting with
			// fileName.
			fileQuery.likeRight("file_name", fileName);
			fileQuery.eq("make_type", makeType);
			if (null != userId) {
				fileQuery.eq("create_user_id", userId);
			}
			if (StringUtils.isNotBlank(procCode)) {
				fileQuery.eq("proc_code", procCode);
			}
			List<Map<String, Object>> dbFileList = super.listMaps(fileQuery);
			if (null == dbFileList || dbFileList.isEmpty()) {
				newFileName = fileAllName;
			} else {
				// Collects occupied indexes: an exact match counts as 0, "name(n).ext" counts as
				// n, and other names sharing the prefix are ignored.
				List<Integer> indexList = new ArrayList<Integer>();
				for (Map<String, Object> oneFile : dbFileList) {
					String oneName = MapUtils.getString(oneFile, "file_name", "");
					if (oneName.equals(fileAllName)) {
						indexList.add(0);
						continue;
					}
					String indexStr = null;
					if (StringUtils.isBlank(fileType)) {
						indexStr = oneName.substring(fileName.length());
					} else {
						// Takes the text between the base name and the last ".type": base
						// "report", type "xlsx", row "report(2).xlsx" gives "(2)" and so index 2;
						// row "report_v.xlsx" gives "_v" and is skipped.
						indexStr = oneName
								.substring(fileName.length(), oneName.lastIndexOf("." + fileType));
					}

					if (indexStr.startsWith("(") && indexStr.endsWith(")")) {
						indexStr = indexStr.substring(1, indexStr.length() - 1);
						try {
							Integer index = Integer.parseInt(indexStr);
							indexList.add(index);
						} catch (NumberFormatException e) {
							log.debug(e);
						}
					}
				}
				Collections.sort(indexList);
				//取最小的未被占用的序号
				Integer index = 0;
				// Finds the smallest free index by walking the sorted list: equal values advance
				// it, duplicates fall into the greater-than branch, and the first gap stops it.
				// For [0,1,1,3], the index goes 0, 1, 2 and then stops before 3, giving
				// "report(2).xlsx".
				for (Integer tmpIndex : indexList) {
					int compVal = index.compareTo(tmpIndex);
					if (0 == compVal) {
						index++;
					} else if (compVal < 0) {
						break;
					} else {
						continue;
					}
				}
				// Index 0 means the plain name is free even if numbered copies exist: [1,2] breaks
				// at once and reuses "report.xlsx".
				if (0 == index) {
					newFileName = fileAllName;
				} else {
					newFileName = new StringBuilder().append(fileName)
							.append("(").append(index).append(")")
							.append(StringUtils.isBlank(fileType) ? "" : "." + fileType).toString();
				}
			}
		} else if ("yes".equals(isOverwrite)) {
			// "yes" always returns the plain name, so the caller's write replaces a file of that
			// name.
			newFileName = fileAllName;
		}
		return newFileName;
	}

	/**
	 * @Description 修改标签字典库
	 **/
	protected void updateTags(String fileTag, Long userId, String userName) {
		if (StringUtils.isBlank(fileTag)) {
			return;
		}
		try {
			// Tags are split on commas without trimming, so "a, b" stores " b" as a separate tag
			// from "b".
			String[] tagArray = fileTag.split(",");

			Timestamp now = DateUtils.getTimestamp();
			for (String tag : tagArray) {
				QueryWrapper<RpaTag> searchWrapper = new QueryWrapper<RpaTag>();
				searchWrapper.eq("tag_name", tag);
				searchWrapper.eq("create_user_id", userId);
				// Each tag is looked up by name and creator (one row at most); a new tag is
				// inserted with count 1, an existing one is incremented. A tag repeated in the
				// input is counted once per occurrence.
				searchWrapper.last("limit 1");
				RpaTag rpaTag = rpaTagMapper.selectOne(searchWrapper);
				if (null == rpaTag) {
					rpaTag = new RpaTag();
					rpaTag.setTagName(tag);
					rpaTag.setCreateUserId(userId);
					rpaTag.setCreateUserName(userName);
					rpaTag.setUseCount(1L);
					rpaTag.setCreateTime(now);
					rpaTag.setModifyTime(now);
					rpaTagMapper.insert(rpaTag);
				} else {
					rpaTag.setUseCount(rpaTag.getUseCount() + 1);
					rpaTag.setModifyTime(now);
					rpaTagMapper.updateById(rpaTag);
				}
			}
		} catch (Exception e) {
			// An exception ends the loop, so tags after the failing one are not recorded; the
			// error is only logged.
			log.warn("文件标签字典库记录错误！ {}", e);
		}
	}

	/**
	 * @Description 更新任务关联文件数
	 **/
	protected void updateJobFileNum(String oldJobNo, RpaJob curJob) {
		try {
			// Both halves are optional: a blank oldJobNo skips the decrement, and a null curJob
			// skips the increment.
			if (StringUtils.isNotBlank(oldJobNo)) {
				QueryWrapper<RpaJob> queryWrapperJob = new QueryWrapper<RpaJob>();
				queryWrapperJob.eq("JOB_NO", oldJobNo);
				List<RpaJob> schJobList = rpaJobMapper.selectList(queryWrapperJob);
				if (null != schJobList && !schJobList.isEmpty()) {
					// Only the first row matching the job number is adjusted.
					RpaJob tmpJob = schJobList.get(0);
					if (null != tmpJob) {
						UpdateWrapper<RpaJob> updateWrapperDb = new UpdateWrapper<RpaJob>();
						// A null or zero count is written as 0, so the decrement never goes below
						// zero.
						if (tmpJob.getFileRelationCount() != null
								&& tmpJob.getFileRelationCount() >= 1) {
							updateWrapperDb.set("FILE_RELATION_COUNT",
									tmpJob.getFileRelationCount() - 1);
						} else {
							updateWrapperDb.set("FILE_RELATION_COUNT", 0);
						}
						updateWrapperDb.eq("id", tmpJob.getId());
						// A null entity with an UpdateWrapper updates only the column set in the
						// wrapper.
						rpaJobMapper.update(null, updateWrapperDb);
					}
				}
			}
			if (null != curJob) {
				QueryWrapper<RpaJob> queryWrapperJob = new QueryWrapper<RpaJob>();
				// The current job is re-read by job number, so the increment starts from the
				// stored count, not from the passed object's field.
				queryWrapperJob.eq("JOB_NO", curJob.getJobNo());
				List<RpaJob> schJobList = rpaJobMapper.selectList(queryWrapperJob);
				if (null != schJobList && !schJobList.isEmpty()) {
					RpaJob curJobNew = schJobList.get(0);
					UpdateWrapper<RpaJob> updateWrapper = new UpdateWrapper<RpaJob>();
					updateWrapper.eq("id", curJobNew.getId());
					if (curJobNew.getFileRelationCount() != null) {
						updateWrapper.set("FILE_RELATION_COUNT",
								curJobNew.getFileRelationCount() + 1);
					} else {
						updateWrapper.set("FILE_RELATION_COUNT", 1);
					}
					rpaJobMapper.update(null, updateWrapper);
				}
			}
		} catch (Exception e) {
			// A failure in either half is logged and dropped; if it happens after the decrement,
			// that decrement stays in place.
			log.warn("任务关联文件数更新错误！ {}", e);
		}
	}

	/**
	 * @Description 新增文件操作日志(文件操作日志表)
	 * @Param operType操作类型
	 **/
	protected void saveFileTabLog(Long fileId, ShareFileLastOperType operType, Long userId, String userName, String userOrgCode
			, String userOrgName, String procName, String agentAlias) {
		try {
			Timestamp now = DateUtils.getTimestamp();
			RpaFileOptLog rpaFileOptLog = new RpaFileOptLog();
			rpaFileOptLog.setFileId(fileId);
			rpaFileOptLog.setOptUserId(userId);
			rpaFileOptLog.setOptUserName(userName);
			rpaFileOptLog.setOptOrgName(userOrgName);
			rpaFileOptLog.setOptOrgCode(userOrgCode);
			// A null operType throws here; the catch below turns it into a debug log and no row is
			// saved.
			rpaFileOptLog.setOptType(operType.getValue());
			rpaFileOptLog.setProcName(procName);
			rpaFileOptLog.setAgentAlias(agentAlias);
			rpaFileOptLog.setCreateTime(now);
			rpaFileOptLog.setModifyTime(now);
			rpaFileOptLogMapper.insert(rpaFileOptLog);
		} catch (Exception e) {
			log.debug(e, "文件操作日志入数据库异常");
		}
	}

	/**
	 * @Description 新增文件操作日志(ES中文件操作日志索引)
	 **/
	protected void saveFileEsLog(String fileName, Long fileSize, String procName, Long createUserId,
								 String orgCode, String curOrgName, ShareFileLastOperType operType) {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put(Elastic.KEY_FILE_LOG.log_type.toString(), Elastic.LOG_TYPE.fileOpt.toString());
			params.put(Elastic.KEY_FILE_LOG.file_name.toString(), fileName);
			params.put(Elastic.KEY_FILE_LOG.file_size.toString(), fileSize);
			params.put(Elastic.KEY_FILE_LOG.oper_type.toString(), operType.getValue());
			params.put(Elastic.KEY_FILE_LOG.oper_type_desc.toString(), operType.getDesc());
			params.put(Elastic.KEY_FILE_LOG.oper_time.toString(), DateUtils.esDateStr(new Date()));
			params.put(Elastic.KEY_FILE_LOG.proc_name.toString(), procName);

			//创建用户信息
			if (null != createUserId) {
				// User name and alias are added only when a creator id is given and the user
				// exists; otherwise those keys are absent.
				User user = this.userMapper.selectById(createUserId);
				if (null != user) {
					params.put(Elastic.KEY_FILE_LOG.user_name.toString(), user.getUserName());
					params.put(Elastic.KEY_FILE_LOG.user_alias.toString(), user.getUserAlias());
				}
			}

			String tmpOrgCode = orgCode;

			if (StringUtils.isNotBlank(tmpOrgCode)) {
				params.put(Elastic.KEY_FILE_LOG.org_code.toString(), tmpOrgCode);

				params.put(Elastic.KEY_FILE_LOG.cur_org_name.toString(), curOrgName);
				if (StringUtils.isNotBlank(tmpOrgCode)) {
					// The org code becomes cumulative dash-wrapped prefixes for hierarchy
					// matching: "A-B-C" gives ["-A-", "-A-B-", "-A-B-C-"], and blank segments are
					// skipped, so "A--B" gives ["-A-", "-A-B-"].
					String[] strs = tmpOrgCode.split("-");
					List<String> tmpCodeList = new ArrayList<>();
					StringBuilder sb = new StringBuilder();
					sb.append("-");
					for (String oneCode : strs) {
						if (StringUtils.isNotBlank(oneCode)) {
							sb.append(oneCode.trim());
							sb.append("-");
							tmpCodeList.add(sb.toString());
						}
					}
					String[] orgCodeArr = new String[tmpCodeList.size()];
					tmpCodeList.toArray(orgCodeArr);
					params.put(Elastic.KEY_FILE_LOG.org_code_arr.toString(), orgCodeArr);
				}
			}

			// The document goes to the tenant's REP_LOG_INDEX; indexing errors are logged at debug
			// level only.
			elasticService.indexByMap(Elastic.ESKeyItems.REP_LOG_INDEX.getTenantKey(), params);
		} catch (Exception e) {
			log.debug(e, "文件操作日志入es异常");
		}
	}
}
