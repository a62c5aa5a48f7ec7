/*
 * Spring MVC interceptor that sends each request through an ordered list of SecurityHandler
 * checks, built once in the constructor. The constructor first looks up the Spring Environment.
 * Each add method then creates a handler, registers include and exclude path patterns on it and
 * appends it to the shared handlers list; some handlers are added only when a configuration
 * property allows it. preHandle lets OPTIONS requests through, then asks each handler in list
 * order whether the request may pass and stops at the first refusal, returning false so the
 * controller is not invoked. postHandle and afterCompletion do nothing.
 */
package com.calvizo.common.interceptor;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.common.interceptor.security.ApiSignatureSecurityHandler;
import com.calvizo.common.interceptor.security.LicenseTypeHandler;
import com.calvizo.common.interceptor.security.NineApiSecurityHandler;
import com.calvizo.common.interceptor.security.OAuthSecurityHandler;
import com.calvizo.common.interceptor.security.RequestMethodSecurityHandler;
import com.calvizo.common.interceptor.security.SecurityHandler;
import com.calvizo.common.interceptor.security.SignatureSecurityHandler;
import com.calvizo.common.interceptor.security.SimpleUri404Handler;
import com.calvizo.common.interceptor.security.SpecialFieldRuleSecurityHandler;
import com.calvizo.common.interceptor.security.VersionMethodSecurityHandler;
import com.calvizo.common.util.SpringUtils;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * Security / identity / signature interceptors
 **/
public class SecurityInterceptor implements HandlerInterceptor {
	private Log log = LogFactory.get(SecurityInterceptor.class);
	/**
	 * Handlers are evaluated in insertion order, so the order of the add calls in the constructor
	 * is the order of the checks. The list is filled only during construction and is only read
	 * afterwards.
	 */
	private ArrayList<SecurityHandler> handlers = new ArrayList<>();
	private Environment environment;
	public SecurityInterceptor() {
		// This must be assigned before the add methods run, because requestMethodInterceptor,
		// v1MethodInterceptor and addSignaInterceptor read properties from it and would otherwise
		// dereference null.
		this.environment = SpringUtils.getBean(Environment.class);
		// With default properties the resulting order is special-field, OAuth, ApiOAuth, license
		// type, request method, API signature, and the 404 handler last. The version-method
		// handler is inserted between request method and API signature only when v1v2method.base
		// is true.
		this.addSpecialInterceptor();
		this.addOAuthInterceptor();
		this.addNineSignaInterceptor();
		this.requestMethodInterceptor();
		this.v1MethodInterceptor();
		this.addSignaInterceptor();
		this.addSimpleUri404();
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object method) throws Exception {
        // OPTIONS requests, such as CORS preflights, are accepted before any handler runs, so none
        // of the checks below apply to them.
        if ("OPTIONS".equals(request.getMethod())){
            return true;
        }
		// The special-origin header only affects debug logging. A value of doclevel in any letter
		// case does not change whether the request passes.
		String specialOrigin = request.getHeader("special-origin");
		if (StringUtils.isNotBlank(specialOrigin) && specialOrigin.equalsIgnoreCase("doclevel")){
			log.debug("Special origin request: URL = {}", request.getRequestURI());
		}
		Iterator<SecurityHandler> its = handlers.iterator();
		SecurityHandler handler = null;
		while (its.hasNext()) {
			handler = its.next();
			// The first handler that returns false ends the loop and later handlers are not
			// consulted. Returning false tells Spring not to call the controller, and this method
			// writes nothing to the response itself.
			if (!handler.isSecurity(request, response, method)) {
				log.info("URL intercepted: Class = {}, URL = {}", handler.getClass().getSimpleName(), request.getRequestURI());
				return false;
			}
		}
		// Reached only when every registered handler accepted the request, which includes the case
		// of an empty list.
		return true;
	}

	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object o, ModelAndView modelAndView) throws Exception{
		
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object o, Exception e) throws Exception{
		
	}
	/**
	 * This handler is appended last in the constructor, so it is consulted for its two
	 * documentation page paths only after all other handlers have accepted the request.
	 */
	public void addSimpleUri404() {
		SimpleUri404Handler suh = new SimpleUri404Handler();
		suh.addPathPatterns("/doc.html");
		suh.addPathPatterns("/swagger-ui.html");
		handlers.add(suh);
	}

	/**
	 * General field value interceptor
	 */
	private void addSpecialInterceptor(){
		SpecialFieldRuleSecurityHandler specialFieldRuleSecurityHandler = new SpecialFieldRuleSecurityHandler();
		specialFieldRuleSecurityHandler.excludePathPatterns("/**/**");
		handlers.add(specialFieldRuleSecurityHandler);
	}

	/**
	 * Add an OAuth verification interceptor
	 */
	private void addOAuthInterceptor() {
		OAuthSecurityHandler oauthSecurityHandler = new OAuthSecurityHandler();
		oauthSecurityHandler.addPathPatterns("/sauth/**");
		oauthSecurityHandler.addPathPatterns("/rpa/**");
		oauthSecurityHandler.addPathPatterns("/report/**");
		oauthSecurityHandler.addPathPatterns("/screen/**");
		oauthSecurityHandler.addPathPatterns("/sys/**");
		oauthSecurityHandler.addPathPatterns("/develop/**");
		oauthSecurityHandler.addPathPatterns("/owner/**");
		oauthSecurityHandler.addPathPatterns("/apply/**");
		oauthSecurityHandler.addPathPatterns("/rapi/ad/adAssistantRobotLogin");
		oauthSecurityHandler.addPathPatterns("/nineUpgrade/**");
		oauthSecurityHandler.excludePathPatterns("/oauth/**");
		oauthSecurityHandler.excludePathPatterns("/api/**");
		oauthSecurityHandler.excludePathPatterns("/oapi/**");
		oauthSecurityHandler.excludePathPatterns("/assistant/**");
		oauthSecurityHandler.excludePathPatterns("/adassistant/**");
		oauthSecurityHandler.excludePathPatterns("/**/**swagger**/**");
		oauthSecurityHandler.excludePathPatterns("/v3/api-docs");
		oauthSecurityHandler.excludePathPatterns("/v3/api-docs/**");
		oauthSecurityHandler.excludePathPatterns("/play","/recorder");

		oauthSecurityHandler.excludePathPatterns("/sysconfapi/**");
		oauthSecurityHandler.excludePathPatterns("/robot/**");
		oauthSecurityHandler.excludePathPatterns("/sauth/user/clearCookie");
		oauthSecurityHandler.excludePathPatterns("/rpa/processes/img","/rpa/processes/exportLog","/rpa/job/records","/rpa/job/snapshot","/rpa/job/passwdValidity");
		oauthSecurityHandler.excludePathPatterns("/rpa/processes/logList","/rpa/processes/logType","/rpa/processes/node/showtime","/rpa/job/tokenValidity");
		oauthSecurityHandler.excludePathPatterns("/rpa/processes/log9List","/rpa/job/records9");
		oauthSecurityHandler.excludePathPatterns("/rapi/robot/sessionUpload","/rpa/processes/parsing");
		oauthSecurityHandler.excludePathPatterns("/rpa/processes/business/parsing","/rpa/processes/business/img");
		handlers.add(oauthSecurityHandler);

		// ApiOAuth verification
		ApiOAuthSecurityHandler apiOAuthSecurityHandler = new ApiOAuthSecurityHandler();
		apiOAuthSecurityHandler.addPathPatterns("/api/**");
		apiOAuthSecurityHandler.addPathPatterns("/oapi/**");
		apiOAuthSecurityHandler.addPathPatterns("/assistant/**");
		// The same /oapi and /assistant token paths are also excluded from the API signature
		// handler registered later in addSignaInterceptor.
		apiOAuthSecurityHandler.excludePathPatterns("/oapi/**/token");
		apiOAuthSecurityHandler.excludePathPatterns("/assistant/**/token");
		apiOAuthSecurityHandler.excludePathPatterns("/adassistant/**/token");
		apiOAuthSecurityHandler.excludePathPatterns("/oapi/v3/cloud/mall/**");
		handlers.add(apiOAuthSecurityHandler);

		// Organize the control of the right module
		LicenseTypeHandler licenseTypeHandler = new LicenseTypeHandler();
		// This handler sits after ApiOAuth in the list, and the loop stops at the first refusal,
		// so it is consulted only after the OAuth and ApiOAuth handlers have accepted the request.
		licenseTypeHandler.addPathPatterns("/oapi/**");
		licenseTypeHandler.excludePathPatterns("/oapi/v1/lic/import");
		handlers.add(licenseTypeHandler);
	}

	/**
	 * Add signature authentication interceptor
	 */
	private void addSignaInterceptor() {

		String isSignBase="false";
		if (Boolean.parseBoolean(isSignBase)){

			SignatureSecurityHandler signatureSecurityHandler = new SignatureSecurityHandler();
			signatureSecurityHandler.addPathPatterns("/**");
			signatureSecurityHandler.addPathPatterns("/rapi/ad/adAssistantRobotLogin");
			signatureSecurityHandler.excludePathPatterns("/oauth/**");
			signatureSecurityHandler.excludePathPatterns("/**/**swagger**/**");
			signatureSecurityHandler.excludePathPatterns("/doc.html");
			signatureSecurityHandler.excludePathPatterns("/webjars/**");
			signatureSecurityHandler.excludePathPatterns("/webjars/bycdao-ui/**");
			signatureSecurityHandler.excludePathPatterns("/v3/api-docs");
			signatureSecurityHandler.excludePathPatterns("/v3/api-docs/**");
			signatureSecurityHandler.excludePathPatterns("/api/**");
			signatureSecurityHandler.excludePathPatterns("/oapi/**");
			signatureSecurityHandler.excludePathPatterns("/assistant/**");
			signatureSecurityHandler.excludePathPatterns("/rapi/stu/**");
			signatureSecurityHandler.excludePathPatterns("/rapi/robot/**");
			signatureSecurityHandler.excludePathPatterns("/rapi/assistant/**");
			signatureSecurityHandler.excludePathPatterns("/rapi/ocr/**");
			signatureSecurityHandler.excludePathPatterns("/rapi/hk/**");
			signatureSecurityHandler.excludePathPatterns("/rpa/hk/**");
			signatureSecurityHandler.excludePathPatterns("/rpa/cdaAgent/updatePw");
			signatureSecurityHandler.excludePathPatterns("/sauth/user/info");
			signatureSecurityHandler.excludePathPatterns("/sauth/orgdept/tree");
			signatureSecurityHandler.excludePathPatterns("/play","/recorder");
			signatureSecurityHandler.excludePathPatterns("/downloads/proc/**");
			signatureSecurityHandler.excludePathPatterns("/agent/proc/**");
			signatureSecurityHandler.excludePathPatterns("/rapi/call.action");
			handlers.add(signatureSecurityHandler);
		}

		// Defaults to true when signature.api is not set. Boolean.parseBoolean accepts only "true"
		// in any letter case, so a value like "yes" or "1" turns the API signature handler off.
		String isSignApiStr = environment.getProperty("signature.api", Boolean.TRUE.toString());
		if (Boolean.parseBoolean(isSignApiStr)) {
			ApiSignatureSecurityHandler apiSignatureSecurityHandler = new ApiSignatureSecurityHandler();
			apiSignatureSecurityHandler.addPathPatterns("/api/**");
			apiSignatureSecurityHandler.addPathPatterns("/oapi/**");
			apiSignatureSecurityHandler.addPathPatterns("/assistant/**");
			apiSignatureSecurityHandler.excludePathPatterns("/oapi/**/token");
			apiSignatureSecurityHandler.excludePathPatterns("/assistant/**/token");
			handlers.add(apiSignatureSecurityHandler);
		}
	}
	
	/**
	 * Add signature verification or time stamp verification interceptor
	 */
	private void addNineSignaInterceptor() {

		String isSignBase="false";

		if (Boolean.parseBoolean(isSignBase)){
			NineApiSecurityHandler nineApiSecurityHandler = new NineApiSecurityHandler();
			nineApiSecurityHandler.addPathPatterns("/rapi/call.action");	
			nineApiSecurityHandler.addPathPatterns("/wservice.action");	
			handlers.add(nineApiSecurityHandler);
		}
	}

	/**
	 * Add request methods such as get and post
	 */
	private void requestMethodInterceptor() {
		String isRequestmethodBase = environment.getProperty("requestmethod.base", Boolean.TRUE.toString());
		if (Boolean.parseBoolean(isRequestmethodBase)) {
			RequestMethodSecurityHandler requestMethodSecurityHandler = new RequestMethodSecurityHandler();
			requestMethodSecurityHandler.addPathPatterns("/**");
			handlers.add(requestMethodSecurityHandler);
		}
	}

	/**
	 * Allow v1v2 request methods to pass
	 */
	private void v1MethodInterceptor() {
		// Default-off: the version-method handler is added only when v1v2method.base is explicitly
		// true. For example, "TRUE" enables it, while an absent property yields "false".
		String isRequestmethodBase = environment.getProperty("v1v2method.base", Boolean.FALSE.toString()); //v1v2method.base=true|false
		if (Boolean.parseBoolean(isRequestmethodBase)) {
			VersionMethodSecurityHandler versionMethodSecurityHandler = new VersionMethodSecurityHandler();
			versionMethodSecurityHandler.addPathPatterns("/**");
			handlers.add(versionMethodSecurityHandler);
		}
	}
}
