/*
 * Manages user accounts and the licenses bound to them, working through MyBatis-Plus mappers and a
 * license cache. Lookups enrich users with role and organisation names, and the caller's identity
 * is decoded from a Base64 JSON "user" request header. Creating a user through bindLicense writes
 * the user row and then, for each requested bind type, a license-user link row and an agent row,
 * and raises that license's used count in both the database and licenseCache. getUserAllInfo
 * reports a user's licenses and may swap an invalid one for an available one. modifyUserInfo calls
 * it once per entry to decide whether to add, replace, refresh or remove a binding.
 */
package com.calvizo.sauth.service.impl;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.model.vo.ISearchEntityVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.PswCompareUtils;
import com.calvizo.common.util.RobotApiCache;
import com.calvizo.owner.utils.RuleRedisUtils;
import com.calvizo.rpa.enums.RobotDataStatus;
import com.calvizo.rpa.mapper.CdaAgentMapper;
import com.calvizo.rpa.mapper.LicenseUserMapper;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.LicenseUser;
import com.calvizo.rpa.utils.LdapManager;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.mapper.RoleMapper;
import com.calvizo.sauth.mapper.RoleMenuRefMapper;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.Role;
import com.calvizo.sauth.model.RoleMenuRef;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sauth.model.vo.UserInfoVo;
import com.calvizo.sauth.model.vo.UserOwberVo;
import com.calvizo.sauth.service.UserService;
import com.calvizo.sso.model.AppAccess;
import com.calvizo.sys.mapper.LicenseMapper;
import com.calvizo.sys.model.AdConfig;
import com.calvizo.sys.model.License;
import com.calvizo.sys.service.AdConfigService;
import com.calvizo.sys.service.AlertConfService;
import com.calvizo.sys.sysconfig.model.SysConfig;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
@Transactional
public class UserServiceImpl extends ISearchServiceImpl<UserMapper, User> implements UserService {

	private final static Logger logger = LoggerFactory.getLogger(UserServiceImpl.class);

	/**
	 * Resolves org_code values to organisation rows, whose current name is copied onto users and
	 * onto new agent rows.
	 */
	@Autowired
	private OrgDefMapper orgDefMapper;

	/**
	 * Used for single role lookups and for the two paged list queries developUserList and
	 * owberList.
	 */
	@Resource
	private RoleMapper roleMapper;

	/**
	 * Role-to-menu references, used both for the administrator check and to derive an agent's
	 * identity from menu ids up to Menu.ASPPLY_USER.
	 */
	@Autowired
	private RoleMenuRefMapper roleMenuRefMapper;

	/**
	 * One agent row exists per user and bind type, keyed by agent_no equal to the user name,
	 * agent_type and lic_sn.
	 */
	@Resource
	private CdaAgentMapper cdaAgentMapper;

	@Autowired
	private LicenseMapper licenseMapper;
	
	/**
	 * Holds agents under their comm token, and is refreshed or cleared whenever an agent's license
	 * binding changes.
	 */
	@Autowired
	private RobotApiCache robotApiCache;
	
	/**
	 * Link rows tying a user id to a license serial and a bind type such as "assistant" or
	 * "studio".
	 */
	@Autowired
    private LicenseUserMapper licenseUserMapper;

	/**
	 * License lookup by serial and list of available licenses; every change to a used count is
	 * written back here right after licenseMapper.updateById so the cache follows the table.
	 */
	@Autowired
    private LicenseCache licenseCache;
	
	@Autowired
	private AlertConfService alertConfService;

	/**
	 * Holds cached user info that modifyUserInfo evicts by user id.
	 */
	@Autowired
	private RuleRedisUtils ruleRedisUtils;

	@Autowired
	private LdapManager ldapManager;

	@Autowired
	private AdConfigService adConfigService;


	/**
	 * Returns the first user whose user_name matches, copied into a UserDetailsVo and filled with
	 * role and organisation details, or null with a warning when no row exists.
	 */
	@Override
	public UserDetailsVo findUserByUsername(String username) {
		QueryWrapper<User> wrapper = new QueryWrapper<>();
		wrapper.eq("user_name", username);
		// Appending "limit 1" to the SQL gives selectOne at most one row to map, even if several
		// rows share the name.
		wrapper.last("limit 1");
		User user = baseMapper.selectOne(wrapper);

		if (user == null) {
			logger.warn("用户不存在：{}", username);
			return null;
		}
		// The entity is copied into the detail type by matching property names, and the extra role
		// and org objects are then set on the copy only.
		UserDetailsVo userDetails = new UserDetailsVo();
		BeanUtils.copyProperties(user, userDetails);

		//初始化其他信息
		initExtInfos(userDetails);

		return userDetails;
	}

	/**
	 * Ignores the token and reads the identity from the current request's "user" header, which
	 * must hold Base64 text of a JSON UserDetailsVo; a blank header yields null.
	 */
	@Override
	public UserDetailsVo getUserInfo(String token) {

		// RequestContextHolder only has attributes on a thread bound to a web request, so calling
		// this elsewhere fails here with a null pointer.
		ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		//返回当前请求的对象
		HttpServletRequest request = servletRequestAttributes.getRequest();

		String user = request.getHeader("user");
		if (StrUtil.isNotBlank(user)) {
			String json = Base64.decodeStr(user);
			return JSONObject.parseObject(json, UserDetailsVo.class);
		} else {
			return null;
		}
	}

	/**
	 * Same header decoding as getUserInfo, but the JSON is mapped onto AppAccess, so only the
	 * properties matching AppAccess fields are filled.
	 */
	@Override
	public AppAccess getAppAccess(String token) {
		ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		//返回当前请求的对象
		HttpServletRequest request = servletRequestAttributes.getRequest();

		String user = request.getHeader("user");
		if (StrUtil.isNotBlank(user)) {
			String json = Base64.decodeStr(user);
			AppAccess appAccess = JSONObject.parseObject(json, AppAccess.class);
			return appAccess;
		} else {
			return null;
		}
	}

	/**
	 * Two-step lookup: the "pwdComplexLevel" value names a level, and that level string is then
	 * the key of the config that is returned; for example, a stored "strong" leads to
	 * sysConfigQuery("strong").
	 */
	@Override
	public SysConfig queryPwdSysConfig() {
		String level = this.sysConfigValStr("pwdComplexLevel");
		// A missing or blank level falls back to "middle", so a config under that key is always
		// queried.
		if (StringUtils.isBlank(level)){
			level = "middle";
		}
		return this.sysConfigQuery(level);
	}

	/**
	 * Builds a sparse User holding only the id, a failure count reset to 0, the current time and
	 * possibly a login source, and writes it by id.
	 */
	@Override
	public void updateLoginInfos(String clientId, Long userId) {
		User user = new User();
		user.setId(userId);
		user.setLoginFailureTimes(0);
		user.setLastLoginTime(new Timestamp(Calendar.getInstance().getTimeInMillis()));

		// Substrings are tested in order and the first match wins, so an id containing both "web"
		// and "studio" is recorded as "web"; a blank or unmatched id leaves the source unset.
		if(StringUtils.isNotBlank(clientId)){
			if (clientId.contains("web")) {
				user.setLoginSource("web");
			} else if (clientId.contains("studio")) {
				user.setLoginSource("studio");
			} else if (clientId.contains("assistant10001")) {
				user.setLoginSource("assistant");
			} else if (clientId.contains("robot10001")) {
				user.setLoginSource("robot");
			}
		}
		baseMapper.updateById(user);
	}

	@Override
	public List<User> getUserByRoleIdOrOrgCode(User user) {
		return baseMapper.getUserByRoleIdOrOrgCode(user);
	}

	@Override
	public User getByUserName(String userName) {
		return baseMapper.getByUserName(userName);
	}

	@Override
	public List<User> getAutoUnlockId() {
		return baseMapper.getAutoUnlockId();
	}

	@Override
	public List<User> getExpiryStatus() {
		return baseMapper.getExpiryStatus();
	}

	/**
	 * Returns a page of users for the developer list, or every row when isAll is true; isAll must
	 * not be null because it is unboxed.
	 */
	@Override
	public PageResult<User> developUserList(String name, int page, int size, Boolean isAll) {
		int offset = 0;
		int pageSize = 0;
		if(!isAll){
			// The offset is passed to the mapper as well: page 3 with size 10 gives offset 20 and
			// pageSize 10, while the all-rows case sends 0 and 0.
			offset = (page - 1) * size;
			pageSize = size;
			// PageHelper paging applies to the next query run on this thread, which is the
			// developUserList call just below.
			PageHelper.startPage(page, size);
		}
		List<User> list = roleMapper.developUserList(name, pageSize, offset, isAll);
		// The total comes from PageInfo, which carries the PageHelper count when paging started
		// and otherwise just reflects the rows returned.
		PageInfo<User> pageInfo = new PageInfo<>(list);

		return (new PageResult<User>(list, pageInfo.getTotal()));
	}

	/**
	 * Adds list filters for the generic search of the base class; the "admin" account is excluded
	 * in every case, even when no search object is given.
	 */
	@Override
	protected void initQueryParams(QueryWrapper<User> queryWrapper, UserDetailsVo tokenUser, ISearchEntityVo entityVo) {
		//admin账号不显示
		queryWrapper.ne("user_name", "admin");

		if (null == entityVo) {
			return;
		}
		UserDetailsVo userVo = (UserDetailsVo) entityVo;
		if (StringUtils.isNotBlank(userVo.getUserName())) {
			// The name text is matched with LIKE against user name, alias and description inside
			// one bracketed group, so these ORs cannot widen the other AND conditions.
			queryWrapper.and(wrapper ->
					wrapper.like("user_name", userVo.getUserName())
							.or().like("user_alias", userVo.getUserName())
							.or().like("description", userVo.getUserName())
			);
		}
		if (StringUtils.isNotBlank(userVo.getOrgCode())) {
			// Prefix match on org code, so "01" also selects users of "0102" and of any other code
			// that starts with "01".
			queryWrapper.likeRight("org_code", userVo.getOrgCode());
		}
		if (StringUtils.isNotBlank(userVo.getUserSource())) {
			queryWrapper.eq("user_source", userVo.getUserSource());
		}
		// Status is compared only when set, so a null status lists users in every status.
		if (null != userVo.getStatus()) {
			queryWrapper.eq("status", userVo.getStatus());
		}
	}

	/**
	 * Fills role and org data on each listed user in turn; each user can cost up to three extra
	 * queries: role, administrator count and organisation.
	 */
	@Override
	protected void initExtInfos(List<User> dataList, UserDetailsVo tokenUser) {
		if (null == dataList) {
			return;
		}
		for (User user : dataList) {
			initExtInfos(user, tokenUser);
		}
	}
	/**
	 * Like developUserList, but paging is skipped only when isAll is exactly the string "true";
	 * the offset is computed from page and size and stored on the query object in both cases.
	 */
	@Override
	public PageResult<User> owberList(UserOwberVo userOwberVo) {
		int page = userOwberVo.getPage();
		int size = userOwberVo.getSize();
		int offset = (page - 1) * size;
		userOwberVo.setOffset(offset);
		if (!"true".equals(userOwberVo.getIsAll())) {
			PageHelper.startPage(page, size);
		}
		List<User> list = roleMapper.owberList(userOwberVo);
		PageInfo<User> pageInfo = new PageInfo<>(list);

		return (new PageResult<User>(list, pageInfo.getTotal()));
	}
	@Override
	public User getUserByUserId(Long userId) {
		return baseMapper.getUserByUserId(userId);
	}

	/**
	 * Copies the role name and an administrator flag onto a listed user, plus the organisation's
	 * current name, when those rows exist.
	 */
	private void initExtInfos(User user, UserDetailsVo tokenUser) {
		if (null == user) {
			return;
		}

		if (null != user.getRoleId()) {
			Role role = roleMapper.selectById(user.getRoleId());
			if (null != role) {
				user.setRoleName(role.getRoleName());
				// A user counts as administrator when the role has at least one matching
				// reference; if the role row is missing the flag is left untouched.
				int count=roleMenuRefMapper.isAdministrators(role.getId());
				if (count>0){
					user.setAdministrators(true);
				}else {
					user.setAdministrators(false);
				}
			}
		}

		if (StringUtils.isNotBlank(user.getOrgCode())) {
			QueryWrapper<OrgDef> orgWrapper = new QueryWrapper<>();
			orgWrapper.eq("org_code", user.getOrgCode());
			orgWrapper.last("limit 1");
			OrgDef orgDef = orgDefMapper.selectOne(orgWrapper);
			if (null != orgDef) {
				user.setOrgName(orgDef.getCurName());
			}
		}
	}

	/**
	 * Variant used for login lookups: besides the names it attaches the whole Role and OrgDef
	 * objects but does not compute the administrator flag.
	 */
	private void initExtInfos(UserDetailsVo userDetails) {
		if (null == userDetails) {
			return;
		}
		if (null != userDetails.getRoleId()) {
			Role role = roleMapper.selectById(userDetails.getRoleId());
			if (null != role) {
				userDetails.setRoleName(role.getRoleName());
				userDetails.setRole(role);
			}
		}
		if (StringUtils.isNotBlank(userDetails.getOrgCode())) {
			QueryWrapper<OrgDef> orgWrapper = new QueryWrapper<>();
			orgWrapper.eq("org_code", userDetails.getOrgCode());
			orgWrapper.last("limit 1");
			OrgDef orgDef = orgDefMapper.selectOne(orgWrapper);
			if (null != orgDef) {
				userDetails.setOrgName(orgDef.getCurName());
				userDetails.setOrgDef(orgDef);
			}
		}
	}

	/**
	 * Creates a user and binds each non-blank license serial in licSnAndBundType, keyed by bind
	 * type, by writing a link row and an agent row and raising the license's used count; orgDef
	 * must be non-null once any serial is bound, because its name is copied onto the agent.
	 */
	@Override
	public void bindLicense(User user, UserDetailsVo tokenUser,OrgDef orgDef)  {
        // The user is inserted first because the later link rows read user.getId(), which the
        // insert is expected to have set.
        this.baseMapper.insert(user);

		//默认的告警配置
		alertConfService.defaultAlert(user);

        // A null map means the user is created without any license binding.
        Map<String, String> userLicSnAndBundType = user.getLicSnAndBundType();
		if(userLicSnAndBundType != null) {
        	for (Map.Entry<String, String> entry : userLicSnAndBundType.entrySet()) {
				// Blank serials mean no license for that bind type and are skipped without error.
				if(StringUtils.isBlank(entry.getValue())) {
					continue;
				}

				// Status codes 1, 2 and 3 each reject the license with their own error, and any
				// other status passes to the capacity check.
				License license = licenseCache.findLicense(entry.getValue());
				if(license == null){
					throw new ISearchException(ResultStatus.LICENSE_NULL);
				}else if(license.getStatus() == 1){
					throw new ISearchException(ResultStatus.LICENSE_INVALID_CURRENT);
				}else if(license.getStatus() == 2){
					throw new ISearchException(ResultStatus.LICENSE_MACHINE_CODE_ERROR);
				}else if(license.getStatus() == 3){
					throw new ISearchException(ResultStatus.LICENSE_HAS_EXPIRED);
				}else {
					// A type is full only when total equals used; for example, total 5 with used 5
					// throws, while used 4 passes. Bind types other than "assistant" and "studio"
					// skip this check.
					if(entry.getKey().equals("assistant")){
						if(license.getTotalAssistants().equals(license.getUsedAssistants())){
							throw new ISearchException(ResultStatus.LICENSE_ASSIST_NULL);
						}
					}else if(entry.getKey().equals("studio")){
						if(license.getTotalStudios().equals(license.getUsedStudios())){
							throw new ISearchException(ResultStatus.LICENSE_STUDIO_NULL);
						}
					}
				}

				// Link row recording which serial this user holds for the bind type, timestamped
				// now.
				LicenseUser licenseUser = new LicenseUser();
				licenseUser.setBundType(entry.getKey());
				licenseUser.setLicSn(entry.getValue());
				licenseUser.setUserId(user.getId());
				licenseUser.setCreateTime(DateUtils.getTimestamp());
				licenseUser.setModifyTime(DateUtils.getTimestamp());
				licenseUserMapper.insert(licenseUser);

				// New agents start offline-ready: status 0, "unbind" window state, not under
				// management and no auto login, with the user name as both agent number and user
				// name.
				CdaAgent cdaAgent = new CdaAgent();
				cdaAgent.setAgentNo(user.getUserName());
				cdaAgent.setAgentAlias(user.getUserAlias());
				cdaAgent.setAgentType(entry.getKey());
				cdaAgent.setRpaUserName(user.getUserName());
				cdaAgent.setOrgCode(user.getOrgCode());
				cdaAgent.setCurOrgName(orgDef.getCurName());
				cdaAgent.setLastHeartTime(DateUtils.getCurrentDate());
				cdaAgent.setStatus(0);
				// Only assistant agents get an explicit OFFLINE data status; studio agents keep
				// whatever default the entity has.
				if(entry.getKey().equals("assistant")){
					cdaAgent.setDataStatus(RobotDataStatus.OFFLINE.getCode());
				}
				cdaAgent.setLicSn(entry.getValue());
				cdaAgent.setLicStatus(licenseCache.findLicStatus(entry.getValue()));
				cdaAgent.setWinStatus("unbind");
				cdaAgent.setUnderManagerment(false);
				cdaAgent.setAutoLogin(false);
				// Only role menu ids up to Menu.ASPPLY_USER are read, which limits the list to the
				// identity menus tested below.
				QueryWrapper<RoleMenuRef> queryWrapperMenu = new QueryWrapper<>();
				queryWrapperMenu.eq("ROLE_ID", user.getRoleId());
				queryWrapperMenu.le("MENU_ID", Menu.ASPPLY_USER);
				List<RoleMenuRef> refList = roleMenuRefMapper.selectList(queryWrapperMenu);
				if(!refList.isEmpty()){
					List<Long> idens = new ArrayList<>();
					for(RoleMenuRef ref : refList){
						idens.add(ref.getMenuId());
					}
					// Identity is chosen by fixed precedence (ASPPLY_USER, then DEVELOPERS,
					// OWNERRS, MANAGERS), so a role holding several takes the first; a role with
					// none leaves identity and manager flag unset.
					if(idens.contains(Menu.ASPPLY_USER)){
						cdaAgent.setIdentity(Menu.ASPPLY_USER);
						cdaAgent.setIsManager(false);
					}else if(idens.contains(Menu.DEVELOPERS)){
						cdaAgent.setIdentity(Menu.DEVELOPERS);
						cdaAgent.setIsManager(false);
					}else if(idens.contains(Menu.OWNERRS)){
						cdaAgent.setIdentity(Menu.OWNERRS);
						cdaAgent.setIsManager(false);
					}else if(idens.contains(Menu.MANAGERS)){
						cdaAgent.setIdentity(Menu.MANAGERS);
						cdaAgent.setIsManager(false);
					}
				}

				cdaAgentMapper.insert(cdaAgent);

				//更新已使用
				if(entry.getKey().equals("assistant")){
					// Used count goes up by one only after the link and agent rows are written;
					// for example, used assistants 4 becomes 5.
					license.setUsedAssistants(license.getUsedAssistants() + 1);
					license.setModifyTime(DateUtils.getTimestamp());
				}else if(entry.getKey().equals("studio")){
					license.setUsedStudios(license.getUsedStudios() + 1);
					license.setModifyTime(DateUtils.getTimestamp());
				}
				// The license is written even for unknown bind types, where no count was changed.
				licenseMapper.updateById(license);

				licenseCache.cacheLicense(license);
			}
		}
	}

	/**
	 * Reports a user's name, identity menu ids and the license per bind type; along the way it
	 * also rebinds any license that has become invalid, so this lookup can write rows.
	 */
	@Override
	public UserInfoVo getUserAllInfo(Long id) {
		User user =this.baseMapper.selectById(id);
		UserInfoVo userInfoVo = new UserInfoVo();
		// A missing user is an error rather than an empty result.
		if (user == null) {
			throw new ISearchException(ResultStatus.USER_NOT_EXIT);
		} else {
			userInfoVo.setUserName(user.getUserName());
			// Without a role the identity list stays unset; with one it holds every menu id up to
			// Menu.ASPPLY_USER, in no enforced order.
			if(user.getRoleId() != null){
				QueryWrapper<RoleMenuRef> queryWrapperMenu = new QueryWrapper<>();
				queryWrapperMenu.eq("ROLE_ID", user.getRoleId());
				queryWrapperMenu.le("MENU_ID", Menu.ASPPLY_USER);
				List<RoleMenuRef> refList = roleMenuRefMapper.selectList(queryWrapperMenu);
				List<Long> idenList = new ArrayList<>();
				for(RoleMenuRef ref : refList){
					idenList.add(ref.getMenuId());
				}
				userInfoVo.setIdenList((idenList));
			}

			QueryWrapper<LicenseUser> queryWrapperLicUser = new QueryWrapper<>();
			queryWrapperLicUser.eq("USER_ID", id);
			List<LicenseUser> licenseUsersList = licenseUserMapper.selectList(queryWrapperLicUser);
			// Keyed by bind type, so when a user has two link rows of the same type the later one
			// wins.
			Map<String, License> licInfoMap = new HashMap<>();
			if(!licenseUsersList.isEmpty() ){
				for(LicenseUser licenseUser : licenseUsersList) {
					// A link whose serial is not in the cache aborts the call with LICENSE_NULL.
					License license = licenseCache.findLicense(licenseUser.getLicSn());
					if (license != null){
						// Statuses 1, 2 and 3 mark the bound license as unusable and trigger an
						// attempt to move the user to another license of the same type.
						if(license.getStatus() == 1 || license.getStatus() == 2 || license.getStatus() == 3){
							// Stays empty for any bind type other than assistant or studio, so
							// such a link is reported with its invalid license unchanged.
							List<License> result = new ArrayList<>();
							if("assistant".equals(licenseUser.getBundType())){
								result = licenseCache.queryAvailAssistsLic();
							} else if("studio".equals(licenseUser.getBundType())){
								result = licenseCache.queryAvailStudioLic();
							}
							// With no replacement available, the invalid license is still reported
							// so the caller can see its status.
							if(result.isEmpty()){
								licInfoMap.put(licenseUser.getBundType(), license);
								continue;
							} else {
								//从缓存中取一个可用的
								License licenseNew = result.get(0);
								// The first available license is taken as is and then checked
								// again for capacity and status, any failure aborting the whole
								// call.
								if(licenseNew == null){
					    			throw new ISearchException(ResultStatus.LICENSE_NULL);
								}
								if(licenseUser.getBundType().equals("assistant")){
					    			if(licenseNew.getTotalAssistants().equals(licenseNew.getUsedAssistants())){
					    				throw new ISearchException(ResultStatus.LICENSE_ASSIST_NULL);
					    			}
					    		}else if(licenseUser.getBundType().equals("studio")){
				    				if(licenseNew.getTotalStudios().equals(licenseNew.getUsedStudios())){
				    					throw new ISearchException(ResultStatus.LICENSE_STUDIO_NULL);
				    				}
					    		}
								if(licenseNew.getStatus() == 1){
									throw new ISearchException(ResultStatus.LICENSE_INVALID_CURRENT);
								}else if(licenseNew.getStatus() == 2){
									throw new ISearchException(ResultStatus.LICENSE_MACHINE_CODE_ERROR);
								}else if(licenseNew.getStatus() == 3){
									throw new ISearchException(ResultStatus.LICENSE_HAS_EXPIRED);
								}
								//更新授权
								licenseUserMapper.deleteById(licenseUser.getId());
								//更新CDA机器人
								QueryWrapper<CdaAgent> queryWrapperAgent = new QueryWrapper<>();
								// The agent is found by user name, old serial and type; any type
								// other than "assistant" is searched as "studio".
								queryWrapperAgent.eq("agent_no", user.getUserName());
								queryWrapperAgent.eq("lic_sn", licenseUser.getLicSn());
								if(licenseUser.getBundType().equals("assistant")){
					    			queryWrapperAgent.eq("agent_type", "assistant");
					    		}else {
					    			queryWrapperAgent.eq("agent_type", "studio");
					    		}
								queryWrapperAgent.last("limit 1");
								// The link row has already been deleted at this point, so a
								// missing agent throws after that delete within the same
								// transaction.
								CdaAgent oldCdaAgent = cdaAgentMapper.selectOne(queryWrapperAgent);
								if(oldCdaAgent == null){
									throw new ISearchException(ResultStatus.ASSISTANT_NOT_EXIST);
								} else {
									UpdateWrapper<CdaAgent> updateWrapper = new UpdateWrapper<>();
									updateWrapper.eq("id", oldCdaAgent.getId());
									updateWrapper.set("lic_sn", licenseNew.getLicSn());
									// A null entity with an UpdateWrapper changes only lic_sn on
									// that one agent row.
									cdaAgentMapper.update(null, updateWrapper);
									// The agent is read back so the cache gets the full updated
									// row, and the cache is only touched when the agent has a comm
									// token.
									CdaAgent newCdaAgent = cdaAgentMapper.selectById(oldCdaAgent.getId());
									if (oldCdaAgent.getCommToken() != null) {
					    				robotApiCache.put(oldCdaAgent.getCommToken(), newCdaAgent);
									}
								}
								//更新旧license
					    		if(licenseUser.getBundType().equals("assistant")){
									// The old license count is lowered only while above zero, so
									// it never goes negative; used 1 becomes 0, used 0 stays 0.
									if(license.getUsedAssistants() > 0){
										license.setUsedAssistants(license.getUsedAssistants() - 1);
										license.setModifyTime(DateUtils.getTimestamp());
										licenseMapper.updateById(license);
										licenseCache.cacheLicense(license);
									}
					    		}else if(licenseUser.getBundType().equals("studio")){
					    			if(license.getUsedStudios() > 0){
					    				license.setUsedStudios(license.getUsedStudios() - 1);
					    				license.setModifyTime(DateUtils.getTimestamp());
					    				licenseMapper.updateById(license);
										licenseCache.cacheLicense(license);
					    			}
					    		}
								//更新新license
								LicenseUser licenseUserNew = new LicenseUser();
								// New link row and count increase for the replacement, mirroring
								// the steps bindLicense takes for a fresh binding.
								licenseUserNew.setBundType(licenseUser.getBundType());
								licenseUserNew.setLicSn(licenseNew.getLicSn());
								licenseUserNew.setUserId(user.getId());
								licenseUserNew.setCreateTime(DateUtils.getTimestamp());
								licenseUserNew.setModifyTime(DateUtils.getTimestamp());
								licenseUserMapper.insert(licenseUserNew);
					    		if(licenseUser.getBundType().equals("assistant")){
					    			licenseNew.setUsedAssistants(licenseNew.getUsedAssistants() + 1);
					    			licenseNew.setModifyTime(DateUtils.getTimestamp());
					    		}else if(licenseUser.getBundType().equals("studio")){
					    			licenseNew.setUsedStudios(licenseNew.getUsedStudios() + 1);
					    			licenseNew.setModifyTime(DateUtils.getTimestamp());
					    		}
								licenseMapper.updateById(licenseNew);
								licenseCache.cacheLicense(licenseNew);
								// The map reports the replacement, so callers see the license
								// actually bound now.
								licInfoMap.put(licenseUser.getBundType(), licenseNew);
							}
						}else {
							licInfoMap.put(licenseUser.getBundType(), license);
						}
					}else{
						throw new ISearchException(ResultStatus.LICENSE_NULL);
					}
				}
			}
			// An empty map means the user has no license links.
			userInfoVo.setLicInfoMap(licInfoMap);
		}

		return userInfoVo;
	}

	/**
	 * Saves the user, evicts its cached info, then aligns license bindings with licSnAndBundType:
	 * a serial for a type with no binding adds one, a different serial replaces it, the same
	 * serial refreshes the agent identity, and a blank serial removes the binding.
	 */
	@Override
	public void modifyUserInfo(User user, UserDetailsVo tokenUser,OrgDef orgDef) {
        this.baseMapper.updateById(user);

        // Cached info is keyed by the user id as a string and dropped so later reads see the new
        // row.
        ruleRedisUtils.removeUserInfo(user.getId() + "");

        Map<String, String> userLicSnAndBundType = user.getLicSnAndBundType();
		if(userLicSnAndBundType != null) {
			// Sparse update of two flags: each is false when a serial for its type was given and
			// true when it is absent or blank.
			User lockUser = new User();
			lockUser.setId(user.getId());
			if(StringUtils.isNotBlank(userLicSnAndBundType.get("assistant"))){
				lockUser.setHandAsstAuth(false);
			}else {
				lockUser.setHandAsstAuth(true);
			}
			if(StringUtils.isNotBlank(userLicSnAndBundType.get("studio"))){
				lockUser.setHandStudioAuth(false);
			}else {
				lockUser.setHandStudioAuth(true);
			}
			this.updateById(lockUser);
        	// Map entries are handled one at a time; a key other than "assistant" is matched
        	// against the "studio" binding.
        	for (Map.Entry<String, String> entry : userLicSnAndBundType.entrySet()) {
        		// Re-read on every entry so earlier entries' changes are seen; this call may
        		// itself rebind invalid licenses before the comparison.
        		UserInfoVo userInfoVo = getUserAllInfo(user.getId());
    			Map<String, License> licInfoMap = userInfoVo.getLicInfoMap();
    			License licenseOld = null;
        		if(entry.getKey().equals("assistant")){
        			licenseOld = licInfoMap.get("assistant");
        		}else {
        			licenseOld = licInfoMap.get("studio");
        		}
        		License licenseNew = licenseCache.findLicense(entry.getValue());

        		// No current binding and a serial given: the new license is checked for existence,
        		// capacity and status before anything is written.
        		if(licenseOld == null && StringUtils.isNotBlank(entry.getValue())) {
        			if(licenseNew == null) {
				    	throw new ISearchException(ResultStatus.LICENSE_NULL);
            		}
			    	if(entry.getKey().equals("assistant")){
						if(licenseNew.getTotalAssistants().equals(licenseNew.getUsedAssistants())){
							throw new ISearchException(ResultStatus.LICENSE_ASSIST_NULL);
						}
					}else if(entry.getKey().equals("studio")){
						if(licenseNew.getTotalStudios().equals(licenseNew.getUsedStudios())){
							throw new ISearchException(ResultStatus.LICENSE_STUDIO_NULL);
						}
					}
            		if(licenseNew.getStatus() == 1){
            			throw new ISearchException(ResultStatus.LICENSE_INVALID_CURRENT);
					}else if(licenseNew.getStatus() == 2){
						throw new ISearchException(ResultStatus.LICENSE_MACHINE_CODE_ERROR);
					}else if(licenseNew.getStatus() == 3){
						throw new ISearchException(ResultStatus.LICENSE_HAS_EXPIRED);
					}else {
            			LicenseUser licenseUser = new LicenseUser();
        				licenseUser.setBundType(entry.getKey());
        				licenseUser.setLicSn(entry.getValue());
        				licenseUser.setUserId(user.getId());
        				licenseUser.setCreateTime(DateUtils.getTimestamp());
        				licenseUser.setModifyTime(DateUtils.getTimestamp());
        				licenseUserMapper.insert(licenseUser);

        				//删除旧CDAagent
						QueryWrapper<CdaAgent> queryWrapperAgent = new QueryWrapper<>();
						queryWrapperAgent.eq("agent_no", user.getUserName());
						if(licenseUser.getBundType().equals("assistant")){
			    			queryWrapperAgent.eq("agent_type", "assistant");
			    		}else {
			    			queryWrapperAgent.eq("agent_type", "studio");
			    		}
						// Every agent of this type for the user name is deleted, not just one
						// serial's agent; the rows are read first so a comm token is known, but
						// only the first agent's token is cleared from the cache.
						List<CdaAgent> oldCdaAgentList = cdaAgentMapper.selectList(queryWrapperAgent);
						cdaAgentMapper.delete(queryWrapperAgent);
						if (!oldCdaAgentList.isEmpty() && oldCdaAgentList.get(0).getCommToken() != null) {
							robotApiCache.remove(oldCdaAgentList.get(0).getCommToken());
						}
						
        				CdaAgent cdaAgent = new CdaAgent();
        				cdaAgent.setAgentNo(user.getUserName());
        				cdaAgent.setAgentAlias(user.getUserAlias());
        				cdaAgent.setAgentType(entry.getKey());
        				cdaAgent.setRpaUserName(user.getUserName());
        				cdaAgent.setOrgCode(user.getOrgCode());
        				cdaAgent.setCurOrgName(orgDef.getCurName());
        				cdaAgent.setLastHeartTime(DateUtils.getCurrentDate());
        				cdaAgent.setStatus(0);
        				if(entry.getKey().equals("assistant")){
        					cdaAgent.setDataStatus(RobotDataStatus.OFFLINE.getCode());
        				}
        				cdaAgent.setLicSn(entry.getValue());
        				cdaAgent.setLicStatus(licenseCache.findLicStatus(entry.getValue()));
        				cdaAgent.setWinStatus("unbind");
        				cdaAgent.setUnderManagerment(false);
        				cdaAgent.setAutoLogin(false);
        				QueryWrapper<RoleMenuRef> queryWrapperMenu = new QueryWrapper<>();
        				queryWrapperMenu.eq("ROLE_ID", user.getRoleId());
        				queryWrapperMenu.le("MENU_ID", Menu.ASPPLY_USER);
        				List<RoleMenuRef> refList = roleMenuRefMapper.selectList(queryWrapperMenu);
        				if(!refList.isEmpty()){
        					List<Long> idens = new ArrayList<>();
        					for(RoleMenuRef ref : refList){
        						idens.add(ref.getMenuId());
        					}
        					if(idens.contains(Menu.ASPPLY_USER)){
        						cdaAgent.setIdentity(Menu.ASPPLY_USER);
        						cdaAgent.setIsManager(false);
        					}else if(idens.contains(Menu.DEVELOPERS)){
        						cdaAgent.setIdentity(Menu.DEVELOPERS);
        						cdaAgent.setIsManager(false);
        					}else if(idens.contains(Menu.OWNERRS)){
        						cdaAgent.setIdentity(Menu.OWNERRS);
        						cdaAgent.setIsManager(false);
        					}else if(idens.contains(Menu.MANAGERS)){
        						cdaAgent.setIdentity(Menu.MANAGERS);
        						cdaAgent.setIsManager(false);
        					}
        				}
        				cdaAgentMapper.insert(cdaAgent);
        				//更新已使用
        				if(entry.getKey().equals("assistant")){
        					licenseNew.setUsedAssistants(licenseNew.getUsedAssistants() + 1);
        					licenseNew.setModifyTime(DateUtils.getTimestamp());
						}else if(entry.getKey().equals("studio")){
							licenseNew.setUsedStudios(licenseNew.getUsedStudios() + 1);
							licenseNew.setModifyTime(DateUtils.getTimestamp());
        				}
        				licenseMapper.updateById(licenseNew);

						licenseCache.cacheLicense(licenseNew);
            		}
        		}else if(licenseOld != null && StringUtils.isNotBlank(entry.getValue())) {
        			// A different serial replaces the binding: the old link row, agents and count
        			// are removed first, then the new license is checked and bound like a fresh
        			// one.
        			if(!licenseOld.getLicSn().equals(entry.getValue())) {
        				//删除旧的授权用户
        				QueryWrapper<LicenseUser> queryWrapperLicUser = new QueryWrapper<>();
        				queryWrapperLicUser.eq("USER_ID", user.getId());
        				queryWrapperLicUser.eq("LIC_SN", licenseOld.getLicSn());
        				if(entry.getKey().equals("assistant")){
        					queryWrapperLicUser.eq("BUND_TYPE", "assistant");
        	    		}else {
        	    			queryWrapperLicUser.eq("BUND_TYPE", "studio");
        	    		}
        				licenseUserMapper.delete(queryWrapperLicUser);
        				//删除旧CDAagent
						QueryWrapper<CdaAgent> queryWrapperAgent = new QueryWrapper<>();
						queryWrapperAgent.eq("agent_no", user.getUserName());
						if(entry.getKey().equals("assistant")){
			    			queryWrapperAgent.eq("agent_type", "assistant");
			    		}else {
			    			queryWrapperAgent.eq("agent_type", "studio");
			    		}
						List<CdaAgent> oldCdaAgentList = cdaAgentMapper.selectList(queryWrapperAgent);
						cdaAgentMapper.delete(queryWrapperAgent);
						if (!oldCdaAgentList.isEmpty() && oldCdaAgentList.get(0).getCommToken() != null) {
							robotApiCache.remove(oldCdaAgentList.get(0).getCommToken());
						}
						
						if(entry.getKey().equals("assistant")){
							if(licenseOld.getUsedAssistants() > 0){
								licenseOld.setUsedAssistants(licenseOld.getUsedAssistants() - 1);
								licenseOld.setModifyTime(DateUtils.getTimestamp());
								licenseMapper.updateById(licenseOld);
								licenseCache.cacheLicense(licenseOld);
							}
		    			}else if(entry.getKey().equals("studio")){
		    				if(licenseOld.getUsedStudios() > 0){
		    					licenseOld.setUsedStudios(licenseOld.getUsedStudios() - 1);
		    					licenseOld.setModifyTime(DateUtils.getTimestamp());
		    					licenseMapper.updateById(licenseOld);
								licenseCache.cacheLicense(licenseOld);
		    				}
		    			}
	    				
		    			// These checks run after the old binding has been removed, so a rejected
		    			// new license throws after those writes in the same call.
		    			if(licenseNew == null) {
					    	throw new ISearchException(ResultStatus.LICENSE_NULL);
	                	}
				    	if(entry.getKey().equals("assistant")){
							if(licenseNew.getTotalAssistants().equals(licenseNew.getUsedAssistants())){
								throw new ISearchException(ResultStatus.LICENSE_ASSIST_NULL);
							}
						}else if(entry.getKey().equals("studio")){
							if(licenseNew.getTotalStudios().equals(licenseNew.getUsedStudios())){
								throw new ISearchException(ResultStatus.LICENSE_STUDIO_NULL);
							}
						}
	                	if(licenseNew.getStatus() == 1){
	                		throw new ISearchException(ResultStatus.LICENSE_INVALID_CURRENT);
						}else if(licenseNew.getStatus() == 2){
							throw new ISearchException(ResultStatus.LICENSE_MACHINE_CODE_ERROR);
						}else if(licenseNew.getStatus() == 3){
							throw new ISearchException(ResultStatus.LICENSE_HAS_EXPIRED);
						}else {
	                		LicenseUser licenseUser = new LicenseUser();
	        				licenseUser.setBundType(entry.getKey());
	        				licenseUser.setLicSn(entry.getValue());
	        				licenseUser.setUserId(user.getId());
	        				licenseUser.setCreateTime(DateUtils.getTimestamp());
	        				licenseUser.setModifyTime(DateUtils.getTimestamp());
	        				licenseUserMapper.insert(licenseUser);
	        				
	        				CdaAgent cdaAgent = new CdaAgent();
	        				cdaAgent.setAgentNo(user.getUserName());
	        				cdaAgent.setAgentAlias(user.getUserAlias());
	        				cdaAgent.setAgentType(entry.getKey());
	        				cdaAgent.setRpaUserName(user.getUserName());
	        				cdaAgent.setOrgCode(user.getOrgCode());
	        				cdaAgent.setCurOrgName(orgDef.getCurName());
	        				cdaAgent.setLastHeartTime(DateUtils.getCurrentDate());
	        				cdaAgent.setStatus(0);
	        				if(entry.getKey().equals("assistant")){
	        					cdaAgent.setDataStatus(RobotDataStatus.OFFLINE.getCode());
	        				}
	        				cdaAgent.setLicSn(entry.getValue());
	        				cdaAgent.setLicStatus(licenseCache.findLicStatus(entry.getValue()));
	        				cdaAgent.setWinStatus("unbind");
	        				cdaAgent.setUnderManagerment(false);
	        				cdaAgent.setAutoLogin(false);
	        				QueryWrapper<RoleMenuRef> queryWrapperMenu = new QueryWrapper<>();
	        				queryWrapperMenu.eq("ROLE_ID", user.getRoleId());
	        				queryWrapperMenu.le("MENU_ID", Menu.ASPPLY_USER);
	        				List<RoleMenuRef> refList = roleMenuRefMapper.selectList(queryWrapperMenu);
	        				if(!refList.isEmpty()){
	        					List<Long> idens = new ArrayList<>();
	        					for(RoleMenuRef ref : refList){
	        						idens.add(ref.getMenuId());
	        					}
	        					if(idens.contains(Menu.ASPPLY_USER)){
	        						cdaAgent.setIdentity(Menu.ASPPLY_USER);
	        						cdaAgent.setIsManager(false);
	        					}else if(idens.contains(Menu.DEVELOPERS)){
	        						cdaAgent.setIdentity(Menu.DEVELOPERS);
	        						cdaAgent.setIsManager(false);
	        					}else if(idens.contains(Menu.OWNERRS)){
	        						cdaAgent.setIdentity(Menu.OWNERRS);
	        						cdaAgent.setIsManager(false);
	        					}else if(idens.contains(Menu.MANAGERS)){
	        						cdaAgent.setIdentity(Menu.MANAGERS);
	        						cdaAgent.setIsManager(false);
	        					}
	        				}
	        				cdaAgentMapper.insert(cdaAgent);
	        				
	        				if(entry.getKey().equals("assistant")){
							    licenseNew.setUsedAssistants(licenseNew.getUsedAssistants() + 1);
							    licenseNew.setModifyTime(DateUtils.getTimestamp());
							}else if(entry.getKey().equals("studio")){
							    licenseNew.setUsedStudios(licenseNew.getUsedStudios() + 1);
							    licenseNew.setModifyTime(DateUtils.getTimestamp());
							}
							licenseMapper.updateById(licenseNew);
							
							licenseCache.cacheLicense(licenseNew);
	                	}
        			}else {
        				// Same serial: nothing is rebound, but the existing agent's identity is
        				// recomputed from the user's current role; the manager flag is left as
        				// stored.
        				QueryWrapper<CdaAgent> queryWrapperAgent = new QueryWrapper<>();
        				queryWrapperAgent.eq("agent_no", user.getUserName());
        				queryWrapperAgent.eq("lic_sn", licenseOld.getLicSn());
        				if(entry.getKey().equals("assistant")){
			    			queryWrapperAgent.eq("agent_type", "assistant");
			    		}else {
			    			queryWrapperAgent.eq("agent_type", "studio");
			    		}
        				List<CdaAgent> cdaAgentList = cdaAgentMapper.selectList(queryWrapperAgent);
        				// With no agent for this serial and type, nothing is updated.
        				if(!cdaAgentList.isEmpty()){
        					CdaAgent cdaAgent = cdaAgentList.get(0);
        					QueryWrapper<RoleMenuRef> queryWrapperMenu = new QueryWrapper<>();
	        				queryWrapperMenu.eq("ROLE_ID", user.getRoleId());
	        				queryWrapperMenu.le("MENU_ID", Menu.ASPPLY_USER);
	        				List<RoleMenuRef> refList = roleMenuRefMapper.selectList(queryWrapperMenu);
	        				if(!refList.isEmpty()){
	        					List<Long> idens = new ArrayList<>();
	        					for(RoleMenuRef ref : refList){
	        						idens.add(ref.getMenuId());
	        					}
	        					if(idens.contains(Menu.ASPPLY_USER)){
	        						cdaAgent.setIdentity(Menu.ASPPLY_USER);
	        					}else if(idens.contains(Menu.DEVELOPERS)){
	        						cdaAgent.setIdentity(Menu.DEVELOPERS);
	        					}else if(idens.contains(Menu.OWNERRS)){
	        						cdaAgent.setIdentity(Menu.OWNERRS);
	        					}else if(idens.contains(Menu.MANAGERS)){
	        						cdaAgent.setIdentity(Menu.MANAGERS);
	        					}
	        				}
	        				// A role with no identity menus keeps the agent's previous identity,
	        				// because only a matching menu overwrites it.
	        				cdaAgentMapper.updateById(cdaAgent);
        				}
        			}
        		}else if(licenseOld != null && StringUtils.isBlank(entry.getValue())) {
        			// A blank serial with an existing binding removes it: link row, agents of that
        			// type and one used count on the old license, never below zero.
        			QueryWrapper<LicenseUser> queryWrapperLicUser = new QueryWrapper<>();
    				queryWrapperLicUser.eq("USER_ID", user.getId());
    				queryWrapperLicUser.eq("LIC_SN", licenseOld.getLicSn());
    				if(entry.getKey().equals("assistant")){
    					queryWrapperLicUser.eq("BUND_TYPE", "assistant");
    	    		}else {
    	    			queryWrapperLicUser.eq("BUND_TYPE", "studio");
    	    		}
    				licenseUserMapper.delete(queryWrapperLicUser);
    				
    				QueryWrapper<CdaAgent> queryWrapperAgent = new QueryWrapper<>();
    				queryWrapperAgent.eq("agent_no", user.getUserName());
    				if(entry.getKey().equals("assistant")){
		    			queryWrapperAgent.eq("agent_type", "assistant");
		    		}else {
		    			queryWrapperAgent.eq("agent_type", "studio");
		    		}
    				List<CdaAgent> oldCdaAgentList = cdaAgentMapper.selectList(queryWrapperAgent);
    				cdaAgentMapper.delete(queryWrapperAgent);
    				if (!oldCdaAgentList.isEmpty() && oldCdaAgentList.get(0).getCommToken() != null) {
						robotApiCache.remove(oldCdaAgentList.get(0).getCommToken());
					}
    				
    				if(entry.getKey().equals("assistant")){
						if(licenseOld.getUsedAssistants() > 0){
							licenseOld.setUsedAssistants(licenseOld.getUsedAssistants() - 1);
							licenseOld.setModifyTime(DateUtils.getTimestamp());
							licenseMapper.updateById(licenseOld);
							licenseCache.cacheLicense(licenseOld);
						}
	    			}else if(entry.getKey().equals("studio")){
	    				if(licenseOld.getUsedStudios() > 0){
	    					licenseOld.setUsedStudios(licenseOld.getUsedStudios() - 1);
	    					licenseOld.setModifyTime(DateUtils.getTimestamp());
	    					licenseMapper.updateById(licenseOld);
							licenseCache.cacheLicense(licenseOld);
	    				}
	    			}
        		}
            }
		}
	}

	/**
	 * Checks a login against AD: the first stored AD config is used, the password comes from the
	 * request, and LDAP is tried only when the user name passes the AD filter; no config or a
	 * filtered-out user gives false.
	 */
	@Override
	public boolean isAdAuthSuccess(String userName, HttpServletRequest request) {
		List<AdConfig> list = adConfigService.list();
		if (CollectionUtils.isEmpty(list)) {//没配置
			log.warn("地址或端口错误");
			return false;
		}
		String clientId = request.getParameter("client_id");
		String password = request.getParameter("password");
		String originalPassword = null;
		// Only the "web" client sends an encrypted password, which is decrypted with the RSA
		// helper; other clients send it as typed.
		if ("web".equals(clientId)) {//web登陆，需要解密
			originalPassword = PswCompareUtils.getRSADecPsw(password);
		} else {
			originalPassword = password;
		}
		AdConfig config = list.get(0);
		boolean adUserAllowed = adConfigService.adUserFilter(userName);

		boolean adAuthSuccess = false;
		//AD校验
		if (adUserAllowed) {
			adAuthSuccess = ldapManager.authenticate(config, userName, originalPassword);
		}

		return adAuthSuccess;
	}
}
