/*
 * Builds a usable Kibana link for a user by substituting each placeholder configured for a
 * KibanaUrl row. For admin every placeholder is blanked. For other users a placeholder is filled
 * with an APPLY_USERS query built from the user name and org code, or with the value of a getter
 * on the user chosen by field name.
 */
package com.calvizo.rpa.service.impl;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.calvizo.rpa.mapper.KibanaPlaceholderMapper;
import com.calvizo.rpa.mapper.KibanaUrlMapper;
import com.calvizo.rpa.model.KibanaPlaceholder;
import com.calvizo.rpa.model.KibanaUrl;
import com.calvizo.rpa.service.KibanaUrlService;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.lang.reflect.Method;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * RPA任务执行台日志Kibana链接配置 服务实现类
 * 
 */
@Transactional
@Service
public class KibanaUrlServiceImpl extends ServiceImpl<KibanaUrlMapper, KibanaUrl> implements KibanaUrlService {

	private Log log = LogFactory.get(this.getClass());

	@Resource
	private KibanaUrlMapper kibanaUrlMapper;

	@Resource
	private KibanaPlaceholderMapper kibanaPlaceholderMapper;

	/**
	 * 获取处理后的可用的Kibana链接路径
	 * 
	 * @param user
	 * @return
	 */
	@Override
	public String getKibanaUrl(KibanaUrl kibanaUrl, UserDetailsVo user) {
		if (null != kibanaUrl) {
			String url = kibanaUrl.getKibanaUrl();

			// Placeholders are applied in the order selectList returns them, and each replace acts
			// on every occurrence in the string built so far.
			QueryWrapper<KibanaPlaceholder> queryWrapperKp = new QueryWrapper<KibanaPlaceholder>();
			queryWrapperKp.eq("KIBANA_URL_ID", kibanaUrl.getId());
			List<KibanaPlaceholder> list = kibanaPlaceholderMapper.selectList(queryWrapperKp);

			for (KibanaPlaceholder kibanaPlaceholder : list) {
				String placeHolder = kibanaPlaceholder.getPlaceHolder();
				String objField = kibanaPlaceholder.getObjField();
				String value = null;
				// The admin branch ignores objField and blanks the adminPlace text instead of
				// placeHolder.
				if ("admin".equals(user.getUserName())) {// 超级管理员
					placeHolder = kibanaPlaceholder.getAdminPlace();
					value = "";
					url = url.replace(placeHolder, value);
				} else if ("#-applyUser-#".equals(objField)) {// 用户Id&用户组权限控制
					value = getKeyApplyUser(user);
					url = url.replace(placeHolder, value);
				} else if ("#-runApplyUser-#".equals(objField)) {
					value = getKeyRunApplyUser(user);
					url = url.replace(placeHolder, value);
				} else {
					// Any other field name is read through a getter; a null result leaves that
					// placeholder in the URL.
					Object method = getGetMethod(user, objField);
					if (null != method) {
						value = method.toString();
						url = url.replace(placeHolder, value);
					}
				}
			}
			return url;
		}
		return null;
	}

	/**
	 * 通过get方法获取对象中字段的值
	 * 
	 * @param bean
	 * @param name
	 * @return
	 */
	public Object getGetMethod(Object bean, String name) {
		try {
			Method[] methods = bean.getClass().getMethods();
			for (int i = 0; i < methods.length; i++) {
				// Compares get plus the name with each public method name ignoring case, so
				// createTime matches getCreateTime. The first match is invoked with no arguments;
				// if it needs arguments, invoke throws, and the exception is logged and null is
				// returned.
				if (("get" + name).toLowerCase().equals(methods[i].getName().toLowerCase())) {
					return methods[i].invoke(bean);
				}
			}
			return null;
		} catch (Exception e) {
			log.warn(e);
			return null;
		}
	}

	/**
	 * 
	 * 拼装apply_user参数 APPLY_USERS:"-userName-" OR APPLY_USERS:"orgCode"
	 * 
	 * @param user
	 * @return
	 */
	private String getKeyApplyUser(UserDetailsVo user) {
		StringBuilder sb = new StringBuilder();
		String userName = user.getUserName();
		String orgCode = user.getOrgCode();

		// E.g. user bob in org O1 gives APPLY_USERS:"-bob-" OR APPLY_USERS:"O1"; an empty org code
		// leaves only the first term.
		sb.append("APPLY_USERS").append(":").append("\"-").append(userName).append("-\"");
		if (StringUtils.isNotEmpty(orgCode)) {
			sb.append(" OR ").append("APPLY_USERS").append(":").append("\"").append(orgCode).append("\"");
		}

		return sb.toString();
	}

	/**
	 * 拼装操作管理查询条件
	 * 
	 * @param user
	 * @return
	 */
	static private String getKeyRunApplyUser(UserDetailsVo user) {
		StringBuilder sb = new StringBuilder();
		String userName = user.getUserName();
		String orgCode = user.getOrgCode();

		appendOne(sb, userName);
		// Org codes longer than two characters lose their first and last character before being
		// added as a second group, e.g. xABCx becomes ABC.
		if (StringUtils.isNotEmpty(orgCode) && orgCode.length() > 2) {
			orgCode = orgCode.substring(1, orgCode.length() - 1);
			appendOne(sb, orgCode);
		}
		String result = sb.toString();
		// appendOne always starts with " OR ", so cutting four characters drops the leading
		// separator; the result is never blank because the user name group is always appended.
		if (StringUtils.isNotBlank(result)) {
			result = result.substring(4);
		}

		return result;
	}

	/**
	 * Appends four APPLY_USERS alternatives for one word: the quoted -word-, then escaped forms
	 * with ",*" after it, "*," before it, and both.
	 */
	static private void appendOne(StringBuilder sb, String oneWord) {
		sb.append(" OR ");
		sb.append("APPLY_USERS");
		sb.append(":");
		sb.append("\"");
		sb.append("-");
		sb.append(oneWord);
		sb.append("-");
		sb.append("\"");
		sb.append(" OR ");
		sb.append("APPLY_USERS");
		sb.append(":");
		sb.append("\\");
		sb.append("-");
		sb.append(oneWord);
		sb.append("-");
		sb.append(",*");
		sb.append(" OR ");
		sb.append("APPLY_USERS");
		sb.append(":");
		sb.append("\\");
		sb.append("*,");
		sb.append("-");
		sb.append(oneWord);
		sb.append("-");
		sb.append(" OR ");
		sb.append("APPLY_USERS");
		sb.append(":");
		sb.append("\\");
		sb.append("*,");
		sb.append("-");
		sb.append(oneWord);
		sb.append("-");
		sb.append(",*");
	}

}
