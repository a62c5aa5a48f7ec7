/*
 * REST endpoints under the sauth user path for managing user accounts. They cover paged listing,
 * creation, modification, deletion, password change and reset, department authorization, lock and
 * unlock, owner and developer lookups, current-user info, cookie clearing and password strength
 * scoring. Many handlers resolve the caller from the accesstoken header through the inherited
 * findUserInToken and answer TOKEN_NOT_EXITS when it yields null. Stored passwords are built the
 * same way in add, password change and reset: the plain value is prefixed with the user name when
 * encryption.isEncryption() is true, then MD5-encoded by SecretUtil. Deletion releases each user's
 * license bindings, agent rows and cached agent entries before removing the users, their rules and
 * process mappings.
 */
package com.calvizo.sauth.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.operationLog.OperateLog;
import com.calvizo.common.util.PasswordUtils;
import com.calvizo.common.util.PswCompareUtils;
import com.calvizo.common.util.RobotApiCache;
import com.calvizo.common.util.SecretUtil;
import com.calvizo.config.EncryptionConfig;
import com.calvizo.owner.service.RuleService;
import com.calvizo.owner.utils.RuleRedisUtils;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.LicenseUser;
import com.calvizo.rpa.model.vo.CheckpswcompVo;
import com.calvizo.rpa.model.vo.QueryIdsVo;
import com.calvizo.rpa.service.CdaAgentService;
import com.calvizo.rpa.service.LicenseUserService;
import com.calvizo.rpa.service.ProcUserMapService;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.ProcessesVersService;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.Role;
import com.calvizo.sauth.model.RoleMenuRef;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sauth.model.vo.UserDevelopVo;
import com.calvizo.sauth.model.vo.UserInfoVo;
import com.calvizo.sauth.model.vo.UserOrgAuthVo;
import com.calvizo.sauth.model.vo.UserOwberVo;
import com.calvizo.sauth.service.OrgDefService;
import com.calvizo.sauth.service.RoleMenuRefService;
import com.calvizo.sauth.service.RoleService;
import com.calvizo.sauth.service.UserOrgDataRefService;
import com.calvizo.sauth.service.UserService;
import com.calvizo.sys.model.License;
import com.calvizo.sys.service.AlertConfService;
import com.calvizo.sys.service.LicenseService;
import com.calvizo.sys.sysconfig.model.SysConfig;
import com.calvizo.sys.sysconfig.service.SysConfigService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用户管理相关控制器
 */
@Api(tags="用户管理")
@RestController
@RequestMapping("/${apiprefix-sauth}/user")
public class UserController extends PageController {
	
	@Autowired
    private UserService userService;
	
	@Autowired
	private UserOrgDataRefService userOrgDataRefService;
	
	@Autowired
	private RoleService roleService;
	
	@Autowired
	private OrgDefService orgDefService;
	
	@Autowired
	private SysConfigService sysConfigService;
	
	@Autowired
	private AlertConfService alertConfService;
	
	@Autowired
	private RuleService ruleService;
	
	@Autowired
	private RuleRedisUtils ruleRedisUtils;
	
    /**
     * Its isEncryption flag decides whether the user name is prefixed before MD5 hashing in
     * addUser, modifyPassword and resetPassword, so all three must agree for stored hashes to
     * match later comparisons.
     */
    @Autowired
    private EncryptionConfig encryption;
	
	@Autowired
	private LicenseUserService licenseUserService;
	
	/**
	 * Supplies License objects during deletion, receives the adjusted counts back afterwards, and
	 * reports the platform type in info.
	 */
	@Autowired
	private LicenseCache licenseCache;
	
	@Autowired
	private CdaAgentService cdaAgentService;
	
	@Autowired
	private LicenseService licenseService;
	
	/**
	 * Holds entries keyed by agent comm tokens; deleteUser removes the entry for each agent it
	 * deletes.
	 */
	@Autowired
	private RobotApiCache robotApiCache;
	
	@Autowired
	private ProcUserMapService procUserMapService;
	
	@Autowired
	private ProcessesService processesService;
	
	@Autowired
	private ProcessesVersService processesVersService;

	/**
	 * addUser uses it to refuse roles that have no menu links.
	 */
	@Autowired
	private RoleMenuRefService roleMenuRefService;
	
	/**
	 * 用户管理
	 * @param accessToken
	 * @param userVo
	 * @return
	 */
	@PostMapping("/list")
	@ApiOperation(value="用户列表",notes="用户列表")
	public ResultVo<PageResult<?>> pageQuery(@RequestHeader(name="accesstoken") String accessToken,UserDetailsVo userVo) {
		log.info("用户列表分页数据：{}",userVo);
		try {
			// The criteria and the resolved caller are both passed to userService.pageQuery.
			UserDetailsVo tokenUser = this.findUserInToken(accessToken);
			if (null == tokenUser) {
				return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
			}
			// The flag is set after request binding, so a client cannot send a value that leaves
			// department filtering off.
			userVo.setHasOrgParams(true);//部门查询鉴权开启
			PageResult<User> result = userService.pageQuery(tokenUser, userVo);
			return ResultVo.ok(result);
		} catch (Exception e) {
			log.warn(e);
			return ResultVo.error();
		}
	}
	
	/**
	 * 新增用户
	 * @param user
	 * @return
	 */
	@PostMapping("/add")
	@ApiOperation(value="用户新增",notes="用户新增")
	@OperateLog(module = OperateLog.Module.USER,type=OperateLog.Type.CREATE)
	public ResultVo<?> addUser(@RequestHeader(name="accesstoken") String accessToken,@Valid User user) {
		UserDetailsVo tokenUser = this.findUserInToken(accessToken);
		if (null == tokenUser) {
			return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
		}
		// Called outside the try block, so anything it throws reaches the caller directly instead
		// of becoming the generic error below.
		PswCompareUtils.userNameFlashbackToPsw(user.getUserName(),user.getUserPassword());
		try {
			log.info("用户新增数据：{}",user);
			String psw = user.getUserPassword();
			
			// The RSA-encrypted value from the client is decrypted first, so the hash is taken
			// over the plain password, as modifyPassword does when it checks the old one.
			psw= PswCompareUtils.getRSADecPsw(psw);
			
			//系统参数i_search.encryption为true，才加入用户名
	        if(encryption.isEncryption()){
	        	psw=user.getUserName()+psw;
	        }
			
	        //存储后台md5加密密码
	        user.setUserPassword(SecretUtil.md5Encode(psw));
	        
			// A blank alias falls back to the user name.
			if(StringUtils.isBlank(user.getUserAlias())){
				user.setUserAlias(user.getUserName());
			}
			//分布式日志描述
			addDesc(OperateLog.Desc.NEW_USERS.getDesc(),user.getUserName());
			
			// LIMIT 1 keeps getOne from seeing more than one row even if the config key repeats.
			QueryWrapper<SysConfig> sysConfigQueryWrapper=new QueryWrapper<>();
			sysConfigQueryWrapper.eq("CONF_KEY","pwdIsMustUpdate");
			sysConfigQueryWrapper.last("Limit 1");
			//首次登陆是否修改密码
			SysConfig sysConfig = sysConfigService.getOne(sysConfigQueryWrapper);
			if(null == sysConfig ){
				//默认为true
				user.setIsNeedModifyPwd(User.IS_MODIFY_PWD_TRUE);
			}
			if(null != sysConfig && sysConfig.getValBoolean() ){
				user.setIsNeedModifyPwd(User.IS_MODIFY_PWD_TRUE);
			}else {
				user.setIsNeedModifyPwd(User.IS_MODIFY_PWD_FALSE);
			}
			// New accounts start enabled with source "sys"; resetPassword treats source "ad"
			// differently when deciding the forced-change flag.
			user.setStatus(User.STATUS_OK);
			user.setUserSource("sys");
			// One timestamp is shared by the create, modify and password-modify times so they are
			// identical for a new user.
			Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
			user.setCreateTime(now);
			user.setModifyTime(now);
			user.setPwdModifyDate(now);
			
			// Rejects the request if any row already has this user_name.
			QueryWrapper<User> userQuery=new QueryWrapper<>();
			userQuery.eq("user_name", user.getUserName());
			long userNum = userService.count(userQuery);
			if(userNum>0) {
				return ResultVo.error(ResultStatus.USER_EXITS);
			}
			// The role must exist and, below, must have at least one menu link.
			Role role = roleService.getById(user.getRoleId());
			if(null == role) {
				return ResultVo.error(ResultStatus.ROLE_NOT_EXITS);
			}
			//首先查询角色对应菜单权限
			List<RoleMenuRef> roleMenuRefList = roleMenuRefService.list(new QueryWrapper<RoleMenuRef>().eq("ROLE_ID",user.getRoleId()));
			// This is thrown rather than returned; the catch block rethrows ISearchException, so
			// ROLE_AUTHORIZE reaches the caller.
			if(CollectionUtils.isEmpty(roleMenuRefList) ){
				//若角色对应菜单权限不存在则无法添加该角色的用户
				throw new ISearchException(ResultStatus.ROLE_AUTHORIZE);
			}
			user.setRoleName(role.getRoleName());
			
			// The organization is found by code and its current name is copied onto the user.
			QueryWrapper<OrgDef> orgQuery=new QueryWrapper<>();
			orgQuery.eq("org_code", user.getOrgCode());
			orgQuery.last("Limit 1");
			OrgDef orgDef = orgDefService.getOne(orgQuery);
			if(null == orgDef) {
				return ResultVo.error(ResultStatus.ORG_NOT_EXITS);
			}
			user.setOrgName(orgDef.getCurName());
			// No insert call appears in this method; once every check passes, bindLicense is the
			// only call that receives the prepared user, the caller and the organization.
			userService.bindLicense(user, tokenUser,orgDef);
			return ResultVo.ok();
		} catch (Exception e) {
			log.warn(e);
			
			// Rethrowing keeps the specific status of an ISearchException; every other exception
			// becomes a generic error.
			if(e instanceof ISearchException){
				throw e;
			}

			return ResultVo.error();
		}
	}
	
	/**
	 * 用户详情信息接口
	 * @param id
	 * @return
	 */
	@GetMapping("/userInfo")
	@ApiOperation(value="用户详细信息接口",notes="用户详细信息接口")
	public ResultVo<?> userInfo(@RequestParam Long id) {
		
		if(null == id){
			return ResultVo.error(ResultStatus.NULL_PARAM);
		}
		
		// No token check is made here; the result of getUserAllInfo is returned as is.
		UserInfoVo user =userService.getUserAllInfo(id);
		
		return ResultVo.ok(user);
	}
	
	/**
	 * 修改用戶
	 * @param user
	 * @return
	 */
	@PostMapping("/modify")
	@ApiOperation(value="用户修改",notes="用户修改")
	@OperateLog(module = OperateLog.Module.USER,type=OperateLog.Type.MODIFY)
	public ResultVo<?> modifyUser(@RequestHeader(name="accesstoken") String accessToken,User user) {
		
		try {
			if(null == user){
				return ResultVo.error(ResultStatus.NULL_PARAM);
			}
			UserDetailsVo tokenUser = this.findUserInToken(accessToken);
			if (null == tokenUser) {
				return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
			}
			log.info("用户修改数据：{}",user);
			// Id, user name, role id and org code are required; alias and description are
			// optional.
			if(null == user.getId() ||StringUtils.isBlank(user.getUserName()) || null == user.getRoleId() || 
					StringUtils.isBlank(user.getOrgCode()) ) {
				
				return ResultVo.error(ResultStatus.NULL_PARAM);
			}
			// Changes are copied onto the stored entity rather than saving the request object, so
			// columns the form does not send (password, status and so on) keep their stored
			// values.
			User dbUser = userService.getById(user.getId());
			if(null == dbUser) {
				return ResultVo.error(ResultStatus.USER_NOT_EXIT);
			}
			//license绑定信息赋值
			dbUser.setLicSnAndBundType(user.getLicSnAndBundType());
			
			// The old name is captured before it is overwritten, so the log can describe a rename.
			// Example: renaming a to b logs MODIFY_USERS_ONE with both names.
			String oldUserName = dbUser.getUserName();
			dbUser.setUserName(user.getUserName());
			//用户修改描述生成
			if(oldUserName.equals(user.getUserName())) {
				addDesc(OperateLog.Desc.MODIFY_USERS.getDesc(),dbUser.getUserName());
			}
			if(!oldUserName.equals(user.getUserName())) {
				addDesc(OperateLog.Desc.MODIFY_USERS_ONE.getDesc(),oldUserName,user.getUserName());
			}
			// A blank alias falls back to the new user name.
			if(StringUtils.isNotBlank(user.getUserAlias())) {
				dbUser.setUserAlias(user.getUserAlias());
			}else {
				dbUser.setUserAlias(dbUser.getUserName());
			}
			dbUser.setDescription(user.getDescription());
			
			// dbUser is changed before the checks below, but nothing is saved until
			// modifyUserInfo, so an early return discards those changes.
			Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
			dbUser.setModifyTime(now);
			
			// The own id is excluded, so keeping the current name passes while taking another
			// user's name fails.
			QueryWrapper<User> userQuery=new QueryWrapper<>();
			userQuery.eq("user_name", user.getUserName());
			userQuery.ne("id", user.getId());
			long userNum = userService.count(userQuery);
			if(userNum>0) {
				return ResultVo.error(ResultStatus.USER_EXITS);
			}
			Role role = roleService.getById(user.getRoleId());
			if(null == role) {
				return ResultVo.error(ResultStatus.ROLE_NOT_EXITS);
			}
			dbUser.setRoleId(user.getRoleId());
			dbUser.setRoleName(role.getRoleName());
			
			QueryWrapper<OrgDef> orgQuery=new QueryWrapper<>();
			orgQuery.eq("org_code", user.getOrgCode());
			orgQuery.last("Limit 1");
			OrgDef orgDef = orgDefService.getOne(orgQuery);
			if(null == orgDef) {
				return ResultVo.error(ResultStatus.ORG_NOT_EXITS);
			}
			dbUser.setOrgCode(user.getOrgCode());
			dbUser.setOrgName(orgDef.getCurName());
			// The merged entity, the caller and the organization go to modifyUserInfo.
			userService.modifyUserInfo(dbUser,tokenUser,orgDef);
			return ResultVo.ok();
		} catch (Exception e) {
			log.warn(e);
			if(e instanceof ISearchException){
				throw e;
			}
			return ResultVo.error();
		}
	}
	
	/**
	 * 删除用户
	 * @param queryIdsVo
	 * @return
	 */
	@PostMapping("/del")
	@ApiOperation(value="删除用户",notes="删除用户")
	@OperateLog(module = OperateLog.Module.USER,type=OperateLog.Type.DELETE)
	public ResultVo<?> deleteUser(@RequestBody QueryIdsVo queryIdsVo) {
		
		//查询需要删除的用户
		String ids= queryIdsVo.getIds();
		// Ids arrive as one comma-separated string, for example "3, ,7"; blank parts are skipped
		// and the others are trimmed.
		if(StringUtils.isBlank(ids)) {
			return ResultVo.error(ResultStatus.NULL_PARAM);
		}
		String[] idStrArr = ids.split(",");
		List<Long> idList=new ArrayList<>();
		//先校验全部用户id，再执行删除
		for(String idStr : idStrArr) {
			if(StringUtils.isBlank(idStr)) {
				continue;
			}
			try {
				if(userService.getById(Long.parseLong(idStr.trim()))==null) {
					return ResultVo.error(ResultStatus.USER_NOT_EXIT);
				}
			}catch(NumberFormatException e) {
				log.warn(e);
				return ResultVo.error(ResultStatus.INVALID_PARAM);
			}
		}
		for(String idStr : idStrArr) {
			if(StringUtils.isBlank(idStr)) {
				continue;
			}
			// Comm tokens are collected per user and evicted after that user's bindings are
			// processed.
			List<String> commTokenList=new ArrayList<>();
			Long userId = Long.parseLong(idStr.trim());

			User user =userService.getById(userId);
			if(user==null){
				return ResultVo.error(ResultStatus.USER_NOT_EXIT);
			}
			QueryWrapper<LicenseUser> query = new QueryWrapper<>();
			query.eq("USER_ID", userId);
			List<LicenseUser> licenseUserList = licenseUserService.list(query);
			
			// Holds one License per serial for this user, so several bindings to the same serial
			// decrement the same object and each serial is cached once.
			Map<String,License> licenseMap = new HashMap<>();
			for(LicenseUser licenseUser:licenseUserList) {
				License license = licenseMap.computeIfAbsent(licenseUser.getLicSn(), k->{
					 return licenseCache.findLicense(licenseUser.getLicSn());
				});
				
				QueryWrapper<CdaAgent> wrapper = new QueryWrapper<>();
				// The agent row is matched by user name, binding type and license serial.
				wrapper.eq("AGENT_NO", user.getUserName());
				wrapper.eq("AGENT_TYPE", licenseUser.getBundType());
				wrapper.eq("LIC_SN", licenseUser.getLicSn());
				wrapper.last("Limit 1");
				//查询cda_agent表关联信息
				CdaAgent cdaAgentOne = cdaAgentService.getOne(wrapper);
				if(StringUtils.isNotBlank(cdaAgentOne.getCommToken())) {
					commTokenList.add(cdaAgentOne.getCommToken());
				}
				//更新License实际使用量
				if(null != license) {
					//删除用户，减少license已使用数量
					if("studio".equals(cdaAgentOne.getAgentType())) {
						// A null count becomes 0, otherwise it drops by one and is clamped at
						// zero. Example: 1 becomes 0, and 0 becomes -1 and is reset to 0.
						license.setUsedStudios(null==license.getUsedStudios()?0:license.getUsedStudios()-1);
						if(license.getUsedStudios()<0) {
							license.setUsedStudios(0);
						}
					}
					if("assistant".equals(cdaAgentOne.getAgentType())) {
						license.setUsedAssistants(null==license.getUsedAssistants()?0:license.getUsedAssistants()-1);
						if(license.getUsedAssistants()<0) {
							license.setUsedAssistants(0);
						}
					}
					// The license row is saved after each binding, so a license with two bindings
					// is written twice with the running count.
					licenseService.updateById(license);
				}
				//删除对应的cda_agent表
				cdaAgentService.removeById(cdaAgentOne.getId());
				//删除用户时，删除用户与license对应关联表
				licenseUserService.removeById(licenseUser.getId());
				
			}
			//每个用户维护的license写入缓存
			Collection<License> licenseCollection = licenseMap.values();
			// The adjusted licenses for this user are written back to the cache in one call once
			// all of the user's bindings are handled.
			licenseCache.cacheBatchLicense(licenseCollection, true);
			
			//删除用户agent缓存信息
			for(String commToken:commTokenList) {
				robotApiCache.remove(commToken);
			}
			// Only ids that reached this point are collected for the final removals.
			try {
				idList.add(Long.parseLong(idStr.trim()));
			}catch(Exception e) {
				log.warn(e);
				return ResultVo.error(ResultStatus.INVALID_PARAM);
			}

		}
		// One id is logged by user name; several are logged by count only.
		if(idList.size()==1) {
			User users = null;
			String userName = null;
			for(Long id:idList) {
				// With a single id, the loop runs once and picks up that user's name.
				users  = userService.getById(id); 
			}
			if(users!=null) {
				userName = users.getUserName();
			}
			//分布式日志描述
			addDesc(OperateLog.Desc.DELETE_USERS.getDesc(),userName);
		}
		else if(idList.size()>1) {
			//分布式日志描述
			addDesc(OperateLog.Desc.BATCH_DELETE_USERS.getDesc(),idList.size());
		}
		
		// Developer references are cleared by user name, so this must run before removeByIds,
		// while the rows can still be read by id.
		if(idList!=null&&idList.size()>0){
			User user=null;
			for(Long id:idList){
				user=userService.getById(id);
				processesService.delProcDeveloperUser(user.getUserName());
				processesVersService.delProcVerDeveloperUser(user.getUserName());
			}
		}
		// Users, their rules and their process mappings are then removed by id.
		userService.removeByIds(idList);
		ruleService.deleteRule(idList,null);
		//删除用户表与流程中心对应表
		procUserMapService.removeByUserIds(idList);
		return ResultVo.ok();
	}
	
	/**
	 * 用户密码修改
	 * @param accessToken
	 * @param id
	 * @param oldPassWord
	 * @param newPassWord
	 * @return
	 */
	@PostMapping("/password")
	@ApiOperation(value="用户密码修改",notes="用户密码修改")
	@OperateLog(module = OperateLog.Module.USER,type=OperateLog.Type.MODIFY)
	public ResultVo<?> modifyPassword(@RequestHeader(name="accesstoken") String accessToken,Long id,String oldPassWord,String newPassWord) {
		
		// The user id and both passwords are required.
		if(null == id || StringUtils.isBlank(newPassWord) || StringUtils.isBlank(oldPassWord)) {
			return ResultVo.error(ResultStatus.INVALID_PARAM);
		}
		//用户密码修改分布式日志描述
		addDesc(OperateLog.Desc.USER_PASSWORD_MODIFY.getDesc());
		//旧密码与新密码相同时
		if(newPassWord.equals(oldPassWord)) {
			return ResultVo.error(ResultStatus.NEWPASSWORD_NO_MATCHING);
		}
		User dbUser = userService.getById(id);
		if(null == dbUser) {
			return ResultVo.error(ResultStatus.USER_NOT_EXIT);
		}
		// The check receives the stored user name with the new password as submitted.
		PswCompareUtils.userNameFlashbackToPsw(dbUser.getUserName(),newPassWord);
		String passWord = dbUser.getUserPassword();
		
		//解密RSA
		oldPassWord = PswCompareUtils.getRSADecPsw(oldPassWord);
		// Without the name prefix this is the hash to compare; the branch below replaces it when
		// prefixing is on.
		String oldEncryption = SecretUtil.md5Encode(oldPassWord);
		
		String strVal;
        //系统参数i_search.encryption为true，才加入用户名
        if(encryption.isEncryption()){
        	// Both the old-password hash and the new plain value are rebuilt with the user name in
        	// front, matching how addUser stored the hash.
        	oldEncryption=SecretUtil.md5Encode(dbUser.getUserName()+oldPassWord);
        	strVal = PswCompareUtils.getRSADecPsw(newPassWord);
        	strVal = dbUser.getUserName()+strVal;
        }else{
        	//新密码解密
        	strVal = PswCompareUtils.getRSADecPsw(newPassWord);
        }
        // Success depends only on the recomputed old hash equalling the stored one.
        boolean flag = passWord.equals(oldEncryption);
		if(flag) {
			dbUser.setUserPassword(SecretUtil.md5Encode(strVal));
			//更新修改密码时间
			Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
			dbUser.setPwdModifyDate(now);
			dbUser.setModifyTime(now);
			// A completed change clears the forced-change flag in the database and, below, on the
			// cached token user.
			dbUser.setIsNeedModifyPwd(User.IS_MODIFY_PWD_FALSE);
			userService.updateById(dbUser);
			//同步更新缓存中用户的修改密码标识
			UserDetailsVo tokenUser = this.findUserInToken(accessToken);
			if (null == tokenUser) {
				return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
			}
			tokenUser.setIsNeedModifyPwd(User.IS_MODIFY_PWD_FALSE);
			return ResultVo.ok();
		}else {
			return ResultVo.error(ResultStatus.OLDPASSWORD_NO_MATCHING);
		}
	}
	
	/**
	 * 重置密码接口
	 * @param userId
	 * @return
	 */
	@PostMapping("/resetPwd")
	@OperateLog(module = OperateLog.Module.USER,type=OperateLog.Type.MODIFY)
	@ApiOperation(value="用户密码重置",notes="用户密码重置")
	public ResultVo<?> resetPassword(Long userId) {
		
		if(null == userId) {
			return ResultVo.error(ResultStatus.NULL_PARAM);
		}
		//用户密码重置分布式日志描述
		addDesc(OperateLog.Desc.USER_PASSWORD_RESET.getDesc());
		User user = userService.getById(userId);
		if(null == user) {
			return ResultVo.error(ResultStatus.USER_NOT_EXIT);
		}
		//查询是否设置首次登陆修改密码
		Boolean flag = sysConfigService.sysConfigValBoolean("pwdChangeFirstLogin");
		
		//初始化密码
		String pass = PasswordUtils.generatePassword(8);
		try {
			// this.encryption names the field explicitly because a local variable named encryption
			// is declared below.
			if(this.encryption.isEncryption()){
				//MD5计算前加上用户名
				pass=user.getUserName()+pass; 
			}
			
	        String encryption = SecretUtil.md5Encode(pass);
			user.setUserPassword(encryption);
			// The change is forced only when the setting is on and the account source is not "ad".
			if(flag && !user.getUserSource().equals("ad")){
				user.setIsNeedModifyPwd(User.IS_MODIFY_PWD_TRUE);
			}else{
				user.setIsNeedModifyPwd(User.IS_MODIFY_PWD_FALSE);
			}
			
			//更新修改密码时间
			Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
			user.setPwdModifyDate(now);
			user.setModifyTime(now);
			userService.updateById(user);
			// The reply carries the generated plain password. With prefixing on, replace strips
			// the user name. Example: u1 + Ab3xYz9q becomes Ab3xYz9q.
			return ResultVo.ok(ResultStatus.ROLE_RESET_PASSWORD.getMsg()+pass.replace(user.getUserName(), ""));
		}catch (Exception e) {
			log.warn("",e);
			return ResultVo.error();
		}
	}
	
	/**
	 * 查询授权部门id集合
	 * @param userId
	 * @return
	 */
	@PostMapping("/selectOrg")
	@ApiOperation(value="获取授权部门id集合",notes="获取授权部门id集合")
	public ResultVo<?> queryOrgListForUser(Long userId) {
		
		try {
			if(null == userId) {
				return ResultVo.error(ResultStatus.NULL_PARAM);
			}
			// Returns the department ids currently granted to the user.
			List<Long> result = userOrgDataRefService.findAuthOrgIdsByUser(userId);
			return ResultVo.ok(result);
		}catch (Exception e) {
			log.warn("",e);
			return ResultVo.error();
		}
	}
	
	
	/**
	 * 用户部门权限分配保存
	 * @return
	 */
	@PostMapping("/authorizeSave")
	@ApiOperation(value="用户部门授权数据保存",notes="用户部门授权数据保存")
    @OperateLog(module = OperateLog.Module.USER,type=OperateLog.Type.MODIFY)
	public ResultVo<?> updateUserOrgAuth(@RequestHeader(name="accesstoken") String accessToken,UserOrgAuthVo autVo){
		//用户部门权限分配保存分布式日志描述
		addDesc(OperateLog.Desc.USER_DEP_AUTHORIZE.getDesc());
		try {
			//获取当前用户
			UserDetailsVo userVo = this.findUserInToken(accessToken);
			if (null == userVo) {
				return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
			}
			String loginUserName = userVo.getUserName();
			String loginUserOrgCode = userVo.getOrgCode();
			
			if(null == autVo || null ==autVo.getUserId()) {
				return ResultVo.error(ResultStatus.NULL_PARAM);
			}
			Long userId = autVo.getUserId();
			List<Long> orgIdList = autVo.getOrgId();
			
			//校验用户id是否存在
			User user = userService.getById(userId);
			if(null == user) {
				return ResultVo.error(ResultStatus.USER_NOT_EXIT);
			}
			//获取当前登陆用户所拥授权限下部门
			List<OrgDef> defTree = orgDefService.queryTreeList(loginUserName,loginUserOrgCode,null);
			userOrgDataRefService.updateUserOrgAuth(userId,orgIdList,defTree);
		}  catch (ISearchException e) {
		    log.warn(e);
		    return ResultVo.error(e.getResultCode());
        } catch (Exception e) {
			return ResultVo.error();
		}
    	return ResultVo.ok();
    	
    }
	
	/**
	 * 用户锁定/解锁
	 * @param userId
	 * @param status
	 * @return
	 */
	@PostMapping("/unlock")
	@ApiOperation(value="用户锁定解锁",notes="用户锁定解锁")
    @OperateLog(module = OperateLog.Module.USER,type=OperateLog.Type.MODIFY)
	public ResultVo<?> userUnlock(Long userId,Integer status) {

		try {		
			User byId = userService.getById(userId);
			// A status of 0 locks the account (stored status 1, handLock true). Any other value
			// unlocks it (stored status 0, failure count reset, handLock false).
			if(status == 0) {//用户锁定分布式日志描述
				addDesc(OperateLog.Desc.USER_LOCK.getDesc(),byId.getUserName());
				// A fresh entity holding only the id and the changed fields is used. updateById
				// under the MyBatis-Plus default skips null fields, so other columns stay
				// untouched.
				User user = new User();
				user.setId(userId);
				//锁定
				user.setStatus(1);
				//标记为手动锁定
				user.setHandLock(true);
				userService.updateById(user);
			}else {
				//用户解锁分布式日志描述
				addDesc(OperateLog.Desc.USER_UNLOCK.getDesc(),byId.getUserName());
				User user = new User();
				user.setId(userId);
				user.setLoginFailureTimes(0);
				//解锁
				user.setStatus(0);
				//标记为非手动锁定
				user.setHandLock(false);
				userService.updateById(user);
			}
			
			return ResultVo.ok();
		
		} catch (Exception e) {
    		return ResultVo.error();
    	}
    	
    }

	/**
	 * 用户列表（POST请求）
	 *
	 * @param accessToken 令牌
	 * @param userOwberVo 包含查询条件，组织code,用户name,是否分配用户
	 * @return
	 */
	@PostMapping("/owbers")
	@ApiOperation(value = "用户列表", notes = "用户列表")
	public ResultVo<?> owberList(@RequestHeader(name = "accesstoken") String accessToken
			, @RequestBody UserOwberVo userOwberVo) {
		// When orgFlag is true, the query is narrowed to the caller's org code; otherwise no token
		// is needed.
		Boolean orgFlag=userOwberVo.getOrgFlag();			//是否按本组过滤
		String queryName = userOwberVo.getQueryName();
		if (orgFlag) {
			//按当前用户所在组过滤用户
			UserDetailsVo tokenUser = this.findUserInToken(accessToken);
			if (null == tokenUser) {
				return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
			}
			userOwberVo.setOrgCode(tokenUser.getOrgCode());
		}
		// The name filter is trimmed before it reaches the service.
		if (queryName != null) {
			queryName = queryName.trim();//去除用户名空格
			userOwberVo.setQueryName(queryName);
		}
		PageResult<User> userList = userService.owberList(userOwberVo);
		return ResultVo.ok(userList);
	}

	/**
	 * 用户列表（GET请求）
	 *
	 * @param accessToken 令牌
	 * @param queryName   模糊查询参数
	 * @param orgFlag     是否按本组过滤
	 * @param page
	 * @param size
	 * @return
	 */
	@GetMapping("/owbers")
	@ApiOperation(value = "用户列表", notes = "用户列表")
	public ResultVo<?> owberList(@RequestHeader(name = "accesstoken") String accessToken
			, String queryName, Boolean orgFlag, int page, int size) {
		// The GET variant builds the same query object from request parameters.
		UserOwberVo userOwberVo = new UserOwberVo();
		userOwberVo.setPage(page);
		userOwberVo.setSize(size);
		if (orgFlag) {
			//按当前用户所在组过滤用户
			UserDetailsVo tokenUser = this.findUserInToken(accessToken);
			if (null == tokenUser) {
				return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
			}
			userOwberVo.setOrgCode(tokenUser.getOrgCode());
		}
		if (queryName != null) {
			queryName = queryName.trim();//去除用户名空格
			userOwberVo.setQueryName(queryName);
		}
		// The GET variant always sends isAll "false", while the POST variant passes on whatever
		// the client sent.
		userOwberVo.setIsAll("false");
		PageResult<User> userList = userService.owberList(userOwberVo);
		return ResultVo.ok(userList);
	}

	/**
	 * 开发者用户列表（POST请求）
	 *
	 * @param accessToken   令牌
	 * @param userDevelopVo 查询条件
	 * @return
	 */
	@PostMapping("/developUser")
	@ApiOperation(value = "开发者用户列表", notes = "开发者用户列表")
	public ResultVo<?> developUserList(@RequestHeader(name = "accesstoken") String accessToken
			,@RequestBody UserDevelopVo userDevelopVo) {
		UserDetailsVo tokenUser = this.findUserInToken(accessToken);
		String queryName = userDevelopVo.getQueryName();
		int page = userDevelopVo.getPage();
		int size = userDevelopVo.getSize();
		if (null == tokenUser) {
			return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
		}
		String developName = null;
		if (queryName != null) {
			developName = queryName.trim();
		}
		// isAll is fixed to false whatever the request contains.
		Boolean isAll = false;
		PageResult<User> userList = userService.developUserList(developName, page, size, isAll);
		return ResultVo.ok(userList);
	}

	//根据accesstoken获取用户基本信息
	@PostMapping("/info")
	@ApiOperation(value="根据accesstoken获取用户基本信息",notes="根据accesstoken获取用户基本信息")
	public ResultVo<User> info(@RequestHeader(name="accesstoken") String accessToken) {

		UserDetailsVo tokenUser = this.findUserInToken(accessToken);
		if (null == tokenUser) {
			return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
		}
		User user=new User();

		//管理员菜单标识
		boolean hasManager = false;

		// The caller's menu ids are joined with commas and the trailing comma is dropped. Example:
		// menus 3 and 5 give "3,5".
		List<Menu> menuList = tokenUser.getIdenMenuList();
		StringBuilder str= new StringBuilder();
		if(menuList!=null){
			for (Menu menu : menuList) {
				Long id=menu.getId();
				String menuName=menu.getMenuName();
				if("manager".equals(menuName)){//拥有管理员权限
					hasManager=true;
				}
				str.append(id).append(",");
			}
		}
		user.setHasManager(hasManager);
		if(StringUtils.isNotBlank(str)){
			user.setIdesMenu(str.substring(0,str.length()-1));
		}
		// One-click release is granted when the caller holds the owner identity together with
		// either the developer or the manager identity.
		if(tokenUser.hasIden(Menu.DEVELOPERS)&&(tokenUser.hasIden(Menu.OWNERRS))){
			user.setOneClickRelease(true);
		}
		if(tokenUser.hasIden(Menu.MANAGERS)&&(tokenUser.hasIden(Menu.OWNERRS))){
			user.setOneClickRelease(true);
		}
		//离线跟授权版标识
		String platformType = licenseCache.findPlatFormType();
		user.setPlatformType(platformType);
		// This copy runs last, so any property UserDetailsVo also exposes under a matching name
		// overwrites the value set above, nulls included.
		BeanUtils.copyProperties(tokenUser,user);
		return ResultVo.ok(user);
	}
	@PostMapping("/clearCookie")
	public ResponseEntity<ResultVo<?>> getCookies(HttpServletRequest httpServletRequest, HttpServletResponse response) {
		try {
			// An empty sid cookie with max age 0 tells the browser to delete it; this only works
			// when the path and the Host-derived domain match the cookie as it was set.
			Cookie cookie = new Cookie("sid", null);
			cookie.setDomain(httpServletRequest.getHeader("Host"));
			cookie.setPath("/els");
			cookie.setHttpOnly(false);
			cookie.setMaxAge(0);
			response.addCookie(cookie);
			return ResponseEntity.ok(new ResultVo<>(ResultStatus.SUCCESS));
		}catch (Exception ex){
			// Both outcomes return HTTP 200; only the body status differs.
			return ResponseEntity.ok(new ResultVo<>(ResultStatus.FAIL));
		}
	}

	//校验密码复杂度
	@PostMapping(value = "/checkpswcomp")
	public ResultVo<?> checkPasswordComplexity(@RequestBody CheckpswcompVo checkpswcompVo){
		String psw=checkpswcompVo.getPsw();
		// Passwords shorter than 8 characters are rejected before scoring.
		if(psw.length()<8){
			return ResultVo.error(ResultStatus.PASSWORD_lt_EIGHT);
		}
		// The score maps as 1 to low, 2 to medium and 3 or more to high; any other value, such as
		// 0, gives PASSWORD_NO_MATCHING.
		int result = PswCompareUtils.judgePswComplex(psw);
		if(result==1){
			return new ResultVo<>(ResultStatus.PASSWORD_IS_LOW);
		}
		if(result==2){
			return new ResultVo<>(ResultStatus.PASSWORD_IS_MEDIUM);
		}
		if(result>=3){
			return new ResultVo<>(ResultStatus.PASSWORD_IS_HIGH);
		}
		return new ResultVo<>(ResultStatus.PASSWORD_NO_MATCHING);
	}

}
