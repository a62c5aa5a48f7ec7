/*
 * Supplies controller subclasses with shared helpers: a file download limited to configured
 * directories, a report export written into the servlet response, and two ways of building a
 * UserDetailsVo from the Base64-encoded JSON "user" request header plus role-to-menu lookups. The
 * user helpers read the current request from Spring's thread-bound RequestContextHolder, so they
 * work only on a thread that is handling a request. Two synchronized maps keyed by thread name
 * carry an operation-log description and type. addDesc or addType must run before getOperaDesc or
 * getOperaType on the same thread, and each getter removes what it returns.
 */
package com.calvizo.common.base.controller;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.I18nMessageSupport;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.export.dom.ExportData;
import com.calvizo.common.export.util.ExportCoreUtil;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.FileConfig;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.sauth.mapper.MenuMapper;
import com.calvizo.sauth.mapper.RoleMenuRefMapper;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.RoleMenuRef;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * <p>控制器基类</p>
 */
public abstract class BaseController extends I18nMessageSupport {

	/**
	 * 日志
	 */
	protected final Log log = LogFactory.get(this.getClass());

	/**
	 * 操作结果标识
	 */
	protected static final String FAILURE = "failure";
	protected static final String SUCCESS = "success";

	/**
	 * Both mappers are used only by the two user-lookup methods, to resolve which console menus
	 * the header's role may see.
	 */
	@Autowired
	private MenuMapper menuMapper;
	@Autowired
	private RoleMenuRefMapper roleMenuRefMapper;

	/**
	 * 文件配置，含允许下载的目录
	 */
	@Autowired
	protected FileConfig fileConfig;

	/**
	 * 按线程名暂存的操作描述
	 */
	private final Map<String, String> operaDescMap = Collections.synchronizedMap(new HashMap<>());

	/**
	 * 按线程名暂存的操作类型
	 */
	private final Map<String, String> operaTypeMap = Collections.synchronizedMap(new HashMap<>());

	//下载文件
	protected ResponseEntity<Object> downloadFile(File file) {
		//文件不存在
		if(!file.exists()){
			// A missing file fails here with FILE_NOT_EXIST, before any directory check.
			throw new ISearchException(ResultStatus.FILE_NOT_EXIST);
		}
		//校验文件路径是否在允许下载的目录下
		String path;
		try {
			// The canonical path resolves "." and ".." segments and symbolic links, so
			// "/data/dl/../etc/x" is compared as "/data/etc/x". A path that cannot be resolved is
			// refused as FILE_NO_AUTH.
			path = file.getCanonicalPath();
		} catch (IOException e) {
			throw new ISearchException(ResultStatus.FILE_NO_AUTH);
		}
		// If the configured list is empty, canDown stays false and every file is refused.
		List<String> canDownDirs = fileConfig.getCanDownDirs();
		boolean canDown = false;
		for(String tmpDir : canDownDirs){
			String dir;
			try {
				dir = new File(tmpDir).getCanonicalPath();
			} catch (IOException e) {
				// An allowed directory that cannot be resolved is skipped, and the remaining
				// entries are still checked.
				continue;
			}
			// The trailing separator blocks sibling-prefix matches. With dir "/data/dl",
			// "/data/dl/a.txt" passes but "/data/dl2/a.txt" does not. The equals test admits the
			// directory path itself.
			if(path.equals(dir) || path.startsWith(dir.endsWith(File.separator) ? dir : dir + File.separator)){
				canDown = true;
				break;
			}
		}
		//不在允许目录下则不可下载
		if(!canDown){
			throw new ISearchException(ResultStatus.FILE_NO_AUTH);
		}
		String fileName = file.getName();
		try {
			// The name is URL-encoded for the Content-Disposition header, and URLEncoder writes
			// spaces as '+', so "my report.xlsx" becomes "my+report.xlsx". If encoding fails, the
			// raw name is kept and the error is only logged.
			fileName = URLEncoder.encode(fileName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.info(e);
		}
		// The Last-Modified and ETag values come from the current time, not the file, so each
		// response carries new values alongside the no-cache headers.
		Date now = new Date();

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
		headers.add(HttpHeaders.CACHE_CONTROL, "no-cache, no-store, must-revalidate");
		headers.add("Content-Disposition", "attachment;filename=" + fileName);
		headers.add(HttpHeaders.PRAGMA, "no-cache");
		headers.add(HttpHeaders.EXPIRES, "0");
		headers.add(HttpHeaders.LAST_MODIFIED, now.toString());
		headers.add(HttpHeaders.ETAG, String.valueOf(now.getTime()));
		// The body streams the file through FileSystemResource, and the length is the file's size
		// at this moment.
		return ResponseEntity.ok().headers(headers)
				.contentLength(file.length())
				.contentType(MediaType.parseMediaType("application/octet-stream; charset=UTF-8"))
				.body(new FileSystemResource(file));
	}

	/**
	 * <p>
	 * 导出数据
	 * </p>
	 * @param response
	 * @param exportData
	 */
	protected void exportDatas(HttpServletResponse response, ExportData exportData) {
		if(null == exportData) {
			// A null export fails before any header is written to the response.
			throw new ISearchException(ResultStatus.EXPORT_DATA_NULL);
		}
			String fileName = exportData.getFileName();
			try {
				fileName = URLEncoder.encode(fileName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				log.info(e);
			}
			// The headers must be set before the output stream is written, or they may not reach
			// the client.
			response.setContentType("application/octet-stream;charset=UTF-8");
			response.setCharacterEncoding("UTF-8");
			response.setHeader("Content-Disposition", "attachment;fileName=" + fileName);
			try {
				// ExportCoreUtil writes the report straight into the response stream. Any
				// exception from building or writing it is rethrown as EXPORT_ERROR.
				ExportCoreUtil.getInstance(exportData).exportReport(response.getOutputStream());
			} catch (Exception e) {
				throw new ISearchException(ResultStatus.EXPORT_ERROR);
			}

	}

	/**
	 * <p>从请求头解析当前用户及其身份菜单</p>
	 * @return
	 */
	protected UserDetailsVo findUserInToken(String accessToken) {
		ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		HttpServletRequest request = servletRequestAttributes.getRequest();
		UserDetailsVo userDetailsVo = new UserDetailsVo();

		// Without a non-blank "user" header, the method returns an empty UserDetailsVo, not null.
		String user = request.getHeader("user");
		if(StrUtil.isNotBlank(user)) {
			// The header holds Base64 text of a JSON object, which fastjson maps onto
			// UserDetailsVo fields.
			String json = Base64.decodeStr(user);
			userDetailsVo = JSONObject.parseObject(json, UserDetailsVo.class);

			//根据用户的 role id 查询对应菜单
			Long roleId = userDetailsVo.getRoleId();

			QueryWrapper<RoleMenuRef> roleMenuRefQueryWrapper = new QueryWrapper<>();
			roleMenuRefQueryWrapper.eq("role_id",roleId);

			List<RoleMenuRef> roleMenuRefs = roleMenuRefMapper.selectList(roleMenuRefQueryWrapper);

			List<Long> menuIds = new ArrayList<>();
			for (RoleMenuRef ref : roleMenuRefs) {
				menuIds.add(ref.getMenuId());
			}

			QueryWrapper<Menu> query = new QueryWrapper<>();
			// Only menus whose parent is Menu.CONSOLE are candidate identity menus.
			query.eq("parent_menu_id", Menu.CONSOLE);
			//非 admin 只查询已授权的菜单
			if(!"admin".equals(userDetailsVo.getUserName())){
				if(CollectionUtils.isEmpty(menuIds)){
					// With no role links, the id list becomes [-100] so in() still receives one
					// value instead of an empty list.
					menuIds.add(-100L);
				}
				query.in("ID",menuIds);
			}
			List<Menu> menuList = menuMapper.selectList(query);
			//未指定当前身份时默认取第一个
			if(null == userDetailsVo.getCurIdenId() && CollUtil.isNotEmpty(menuList)) {
				userDetailsVo.setCurIdenId(menuList.get(0).getId());
			}
			//设置当前身份菜单
			for(Menu menu : menuList) {
				if(menu.getId().equals(userDetailsVo.getCurIdenId())) {
					userDetailsVo.setCurIdenMenu(menu);
					break;
				}
			}
			//admin 只保留管理相关菜单
			if(CollectionUtils.isNotEmpty(menuList) && "admin".equals(userDetailsVo.getUserName())){
				// Each CONSOLE child is removed unless its id or parent id equals Menu.MANAGERS.
				// The iterator's remove avoids a ConcurrentModificationException during traversal.
				Iterator<Menu> iterator = menuList.iterator();
				while (iterator.hasNext()) {
					Menu childMenu = iterator.next();
					if(Menu.CONSOLE.equals(childMenu.getParentMenuId()) &&
							!Menu.MANAGERS.equals(childMenu.getId()) &&
							!Menu.MANAGERS.equals(childMenu.getParentMenuId())) {
						iterator.remove();
					}
				}
			}
			userDetailsVo.setIdenMenuList(menuList);
			return userDetailsVo;
		}
		return userDetailsVo;
	}

	/**
	 * 根据菜单id获取当前权限
	 * @param menuID
	 * @return
	 */
	protected UserDetailsVo findUserByCurMenuId(Long menuID) {
		ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		HttpServletRequest request = servletRequestAttributes.getRequest();
		UserDetailsVo userDetailsVo = new UserDetailsVo();

		// The header is parsed the same way as in findUserInToken, and a missing header also
		// yields an empty UserDetailsVo.
		String user = request.getHeader("user");
		if(StrUtil.isNotBlank(user)) {
			String json = Base64.decodeStr(user);
			userDetailsVo = JSONObject.parseObject(json, UserDetailsVo.class);
			// A null menuID builds the role's menu list as findUserInToken does, but without admin
			// pruning and without reading curIdenId.
			if(menuID == null){
				//根据用户的 role id 查询对应菜单
				Long roleId = userDetailsVo.getRoleId();

				QueryWrapper<RoleMenuRef> roleMenuRefQueryWrapper = new QueryWrapper<>();
				roleMenuRefQueryWrapper.eq("role_id",roleId);

				List<RoleMenuRef> roleMenuRefs = roleMenuRefMapper.selectList(roleMenuRefQueryWrapper);

				List<Long> menuIds = new ArrayList<>();
				for (RoleMenuRef ref : roleMenuRefs) {
					menuIds.add(ref.getMenuId());
				}

				QueryWrapper<Menu> query = new QueryWrapper<>();
				query.eq("parent_menu_id", Menu.CONSOLE);
				//非 admin 只查询已授权的菜单
				if(!"admin".equals(userDetailsVo.getUserName())){
					if(CollectionUtils.isEmpty(menuIds)){
						menuIds.add(-100L);
					}
					query.in("ID",menuIds);
				}

				List<Menu> menuList = menuMapper.selectList(query);
				//当前身份取第一个匹配身份的菜单
				userDetailsVo.setIdenMenuList(menuList);
				// Each menu is tested against the four Menu checks in turn, and the first menu in
				// query order that passes any of them becomes current. If none passes, curIdenMenu
				// stays unset.
				for (Menu menu : menuList) {
					if(Menu.hasManager(menu.getId())){
						userDetailsVo.setCurIdenMenu(menu);
						break;
					}
					if(Menu.hasDeveloper(menu.getId())){
						userDetailsVo.setCurIdenMenu(menu);
						break;
					}
					if(Menu.hasOwner(menu.getId())){
						userDetailsVo.setCurIdenMenu(menu);
						break;
					}
					if(Menu.hasApplyUser(menu.getId())){
						userDetailsVo.setCurIdenMenu(menu);
						break;
					}
				}
			}else{
				//按指定菜单设置当前身份
				Menu curMenu = menuMapper.selectById(menuID);
				// A non-null menuID loads that menu by primary key and leaves idenMenuList as
				// parsed from the header. An unknown id leaves curIdenMenu unchanged.
				if(curMenu != null){
					userDetailsVo.setCurIdenMenu(curMenu);
				}
			}
		}
		return userDetailsVo;
	}

	/**
	 * 允许的授权类型
	 */
	protected List<String> allowsGrantTypes = new ArrayList<>(Arrays.asList("studio"));

	/**
	 * <p>记录当前线程的操作日志描述</p>
	 *
	 	* @param i18Key
	 	* @param msgs      参数
	 */
	protected void addDesc(String i18Key, Object... msgs) {
		String desc;
		try {
			// The lookup key is the HEAD_LOG_DESC prefix followed by i18Key, and msgs fill the
			// message placeholders. If the lookup throws, a warning is logged and
			// ResultStatus.FAIL's text is stored instead.
			desc = SpringUtils.getMessage(I18nKeyEnums.HEAD_LOG_DESC.getKey() + i18Key, msgs);
		} catch (Exception e) {
			log.warn(e.getMessage());
			desc = ResultStatus.FAIL.getMsg();
		}

		// The value is keyed by thread name, so a second call on the same thread overwrites the
		// first. Callers must take it with getOperaDesc on that same thread.
		operaDescMap.put(Thread.currentThread().getName(), desc);
	}

	/**
	 * <p>取出并清除当前线程的操作描述</p>
	 *
	 	* @return {@link String}
	 */
	public String getOperaDesc() {
		String key = Thread.currentThread().getName();
		// The get and remove are two separate synchronized calls. The method returns null when
		// nothing was recorded, and a second call also returns null.
		String desc = operaDescMap.get(key);
		operaDescMap.remove(key);
		return desc;
	}

	/**
	 * <p>记录当前线程的操作日志类型</p>
	 *
	 	* @param i18Key
	 */
	protected void addType(String i18Key) {
		String type;
		try {
			// Uses the same lookup-and-fallback scheme as addDesc, with the HEAD_LOG_TYPE prefix
			// and no message arguments.
			type = SpringUtils.getMessage(I18nKeyEnums.HEAD_LOG_TYPE.getKey() + i18Key);
		} catch (Exception e) {
			log.warn(e.getMessage());
			type = ResultStatus.FAIL.getMsg();
		}

		operaTypeMap.put(Thread.currentThread().getName(), type);
	}

	/**
	* <p>取出并清除当前线程的操作类型</p>
	*
	* @return {@link String}
	*/
	public String getOperaType() {
		String key = Thread.currentThread().getName();
		// Reads and then clears the type for this thread name, returning null if addType was not
		// called first.
		String type = operaTypeMap.get(key);
		operaTypeMap.remove(key);
		return type;
	}

}
