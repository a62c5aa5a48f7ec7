/*
 * Runs two user maintenance passes each time it fires. The unlock pass takes users from
 * getAutoUnlockId and, depending on the pwdAutoUnlock setting, resets failure count, status and
 * hand lock either at once or after enough time since last login. The expiry pass takes users from
 * getExpiryStatus and compares the time since the last password change, or since creation, with
 * pwdExpiryDays. Only the second pass reports a job result, and only when its user list is not
 * empty.
 */
package com.calvizo.sys.task;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.common.base.BaseSchedule;
import com.calvizo.common.util.DateUtils;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.service.UserService;
import com.calvizo.sys.sysconfig.service.SysConfigService;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
* 用户锁定自动解锁定时任务
*
*/
@Component
public class AutoUnlockJob extends BaseSchedule {
	
	private Log log = LogFactory.get(this.getClass());
	
	@Autowired
	private UserService userService;
	
	@Autowired
	private SysConfigService sysConfigService;
	
	@XxlJob(value = "AutoUnlockJob", init = "init", destroy = "destroy")
	public void execute(){
		log.info("AutoUnlockJob start...");
		XxlJobHelper.log("AutoUnlockJob start...");
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		/**
		 * 是否自动定时解锁用户，宽限时长
		 */
		List<User> userList = userService.getAutoUnlockId();
		if (!userList.isEmpty()){
			// A null or zero pwdAutoUnlock means no grace period, so every listed user is unlocked
			// immediately without looking at login times.
			Integer Unlock = sysConfigService.sysConfigValInt("pwdAutoUnlock");
			if (Unlock == null || Unlock == 0){
				for (int i = 0; i < userList.size(); i++) {
					Long userId = userList.get(i).getId();
					// The update entity carries only the id and the three reset fields rather than
					// the loaded user.
					User users = new User();
					users.setId(userId);
					users.setLoginFailureTimes(0);
					users.setStatus(0);
					users.setHandLock(false);
					userService.updateById(users);
				}
			}else {
			/*
			 * 检测自动解锁
			 */
				try {
					for (int i = 0; i < userList.size(); i++) {
						Long userId = userList.get(i).getId();
						Date lastLoginTimes = userList.get(i).getLastLoginTime();
						String lastLoginTime = format.format(lastLoginTimes);
						String date = DateUtils.full();
						// The elapsed value from DateUtils.until between the formatted last login
						// and now is compared with the setting; with a setting of 3, a value of 3
						// unlocks and 2 waits.
						Long day = DateUtils.until(lastLoginTime, date);
						if (day >= Unlock){
							User user = new User();
							user.setId(userId);
							user.setLoginFailureTimes(0);
							user.setStatus(0);
							user.setHandLock(false);
							userService.updateById(user);
						}else {
							XxlJobHelper.log("自动解锁时长未到，请等待!");
							log.info("自动解锁时长未到，请等待！");
						}
					}
				}catch (Exception e){
					XxlJobHelper.log(e.getMessage() + "userList:{}, 自动解锁异常");
					log.warn(e, "userList:{}, 自动解锁异常", userList);
				}
			}
		}else{
			XxlJobHelper.log("User list is empty.");
			log.info("User list is empty.");
		}
		/**
		 * 密码自动过期检验
		 */
		List<User> modifyPwdList = userService.getExpiryStatus();
		if (!modifyPwdList.isEmpty()){
			Integer pwdExpiryDays = sysConfigService.sysConfigValInt("pwdExpiryDays");
			try {
				// A null or zero pwdExpiryDays skips the expiry check, yet the run is still
				// reported successful.
				if (null != pwdExpiryDays && 0 != pwdExpiryDays){
					for (int i = 0; i < modifyPwdList.size(); i++) {
						Long userId = modifyPwdList.get(i).getId();
						Date pwdModifyDate = modifyPwdList.get(i).getPwdModifyDate();
						if (pwdModifyDate == null){
							pwdModifyDate = modifyPwdList.get(i).getCreateTime();
						}
						String pwdModifyDates = format.format(pwdModifyDate);
						String date = DateUtils.full();
						Long day = DateUtils.until(pwdModifyDates, date);
						if (day >= pwdExpiryDays){
							// The full user is reloaded here, and users from source "ad" get flag
							// 0 while all others get 1.
							User user = userService.getById(userId);
							if ("ad".equals(user.getUserSource())) {
								user.setIsNeedModifyPwd(0);
							}else {
								user.setIsNeedModifyPwd(1);
							}
							userService.updateById(user);
						}
					}
				}
				XxlJobHelper.handleSuccess("任务执行成功");
			}catch (Exception e){
				log.warn(e, "userList:{}, 密码自动过期异常", modifyPwdList);
				XxlJobHelper.handleFail("任务执行失败" + modifyPwdList.toString());
			}
		}else{
			// With nothing listed, this method calls neither handleSuccess nor handleFail.
			XxlJobHelper.log("User modifyPwdList is empty.");
			log.info("User modifyPwdList is empty.");
		}
	}

	@Override
	public void init() {
		super.init();
	}

	@Override
	public void destroy() {
		super.destroy();
	}
}
