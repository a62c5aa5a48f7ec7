/*
 * Registers springfox OpenAPI 3.0 documentation groups as eight Docket beans, each scoped to a
 * controller package and switched by its own swagger.show_* property. The class is loaded only
 * when swagger.enable is present and not false. Seven groups ignore the same parameter types, and
 * all eight document Timestamp as Date. The Python groups add the headers from apiSignHead to
 * every operation, and the third-party groups add those from oapiSignHead. The token group is
 * shown whenever any third-party group is, and apiInfo gives every group the same title,
 * description and version.
 */
package com.calvizo.config;

import com.calvizo.api.apione.model.vo.BaseApiVo;
import com.calvizo.common.base.model.OapiEntity;
import com.calvizo.common.base.query.ISearchParam;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.oapi.oapione.model.OapiAsset;
import com.calvizo.oapi.oapione.model.vo.OapiJobDelVo;
import com.calvizo.oapi.oapione.model.vo.OapiProcessesVo;
import com.calvizo.oapi.oapione.model.vo.OapiQueueVo;
import com.calvizo.oapi.oapione.model.vo.OapiRpaJobVo;
import com.calvizo.oapi.oapione.model.vo.OapiSharefileVo;
import com.calvizo.oapi.oapione.model.vo.OapiStudioVo;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.vo.RpaProcessScheduleVo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.builders.RequestParameterBuilder;
import springfox.documentation.oas.annotations.EnableOpenApi;
import springfox.documentation.schema.ScalarType;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.service.ParameterType;
import springfox.documentation.service.RequestParameter;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;

/**
 * swagger配置类
 */
@Configuration
@EnableOpenApi
@ConditionalOnProperty(name = "swagger.enable")
public class SwaggerConfig {

    /**
     * No default is given, so each swagger.show_* property must be defined or the context fails to
     * start. A false value disables that group.
     */
    @Value("${swagger.show_all}")
    private boolean showAll;

    @Value("${swagger.show_api_v1}")
    private boolean showApiOne;

    @Value("${swagger.show_api_v2}")
    private boolean showApiTwo;

    /**
     * These flags are read once when the bean is created, so changing one takes effect only after
     * a restart.
     */
    @Value("${swagger.show_api_v3}")
    private boolean showApiThree;

    @Value("${swagger.show_oapi_v1}")
    private boolean showOapiOne;

    @Value("${swagger.show_oapi_v2}")
    private boolean showOapiTwo;

    @Value("${swagger.show_oapi_v3}")
    private boolean showOapiThree;

    /**
     * This flag is not injected; oapiToken sets it from the three third-party flags before using
     * it.
     */
    private boolean showApiToken;

    /**
     * Supplies the description and version that apiInfo puts into every group.
     */
    @Autowired
    private ApplicationConfig applicationConfig;

    /** 忽略的解析类*/
    private Class[] classes = {ISearchParam.class, OapiAsset.class, ApiOAuthSecurityHandler.TokenAuthenticateVo.class,
            OapiEntity.class, OapiQueueVo.class, BaseApiVo.class, OapiSharefileVo.class, ApiOAuthSecurityHandler.class,
            OapiStudioVo.class, OapiProcessesVo.class, Processes.class, RpaProcessScheduleVo.class, OapiRpaJobVo.class,
            OapiJobDelVo.class};

    /**
     * 创建API应用接口组
     * @return docket
     */
    @Bean
    public Docket allApi() {
        // The base package covers every controller under com.calvizo, so this group overlaps all
        // the others, and it adds no global headers. Parameters of the types in classes are left
        // out of the documented operations.
        return new Docket(DocumentationType.OAS_30).apiInfo(apiInfo())
                .ignoredParameterTypes(classes)
                .select()
                .apis(RequestHandlerSelectors.basePackage("com.calvizo"))
                .paths(PathSelectors.any())
                .build().groupName("All Api")
                .enable(showAll)
                .directModelSubstitute(Timestamp.class, Date.class);
    }

    /**
     * 创建python接口一代组
     * @return docket
     */
    @Bean
    public Docket pyApiOne() {
        // Each bean builds its own header list, so no two groups share a list instance.
        List<RequestParameter> paramList = apiSignHead();
        // Limited to controllers under com.calvizo.api.apione; the headers from apiSignHead are
        // attached to every operation in this group.
        return new Docket(DocumentationType.OAS_30).apiInfo(apiInfo())
                .ignoredParameterTypes(classes)
                .select()
                .apis(RequestHandlerSelectors.basePackage("com.calvizo.api.apione"))
                .paths(PathSelectors.any())
                .build().groupName("Python Api V1")
                .globalRequestParameters(paramList)
                .enable(showApiOne)
                .directModelSubstitute(Timestamp.class, Date.class);
    }

    /**
     * 创建python接口二代组
     * @return docket
     */
    @Bean
    public Docket pyApiTwo() {
        // Same setup as the V1 Python group, but scoped to com.calvizo.api.apitwo and switched by
        // show_api_v2.
        List<RequestParameter> paramList = apiSignHead();
        return new Docket(DocumentationType.OAS_30).apiInfo(apiInfo())
                .ignoredParameterTypes(classes)
                .select()
                .apis(RequestHandlerSelectors.basePackage("com.calvizo.api.apitwo"))
                .paths(PathSelectors.any())
                .build().groupName("Python Api V2")
                .globalRequestParameters(paramList)
                .enable(showApiTwo)
                .directModelSubstitute(Timestamp.class, Date.class);
    }

    /**
     * 创建python接口三代组
     * @return docket
     */
    @Bean
    public Docket pyApiThree() {
        // Same setup again, scoped to com.calvizo.api.apithree and switched by show_api_v3.
        List<RequestParameter> paramList = apiSignHead();
        return new Docket(DocumentationType.OAS_30).apiInfo(apiInfo())
                .ignoredParameterTypes(classes)
                .select()
                .apis(RequestHandlerSelectors.basePackage("com.calvizo.api.apithree"))
                .paths(PathSelectors.any())
                .build().groupName("Python Api V3")
                .globalRequestParameters(paramList)
                .enable(showApiThree)
                .directModelSubstitute(Timestamp.class, Date.class);
    }

    /**
     * 创建第三方OAPI一代组
     * @return docket
     */
    @Bean
    public Docket oapiOne() {
        // The third-party groups use oapiSignHead instead, in which all three headers are
        // required.
        List<RequestParameter> paramList = oapiSignHead();
        return new Docket(DocumentationType.OAS_30).apiInfo(apiInfo())
                .ignoredParameterTypes(classes)
                .select()
                .apis(RequestHandlerSelectors.basePackage("com.calvizo.oapi.oapione"))
                .paths(PathSelectors.any())
                .build().groupName("Third Api V1")
                .globalRequestParameters(paramList)
                .enable(showOapiOne)
                .directModelSubstitute(Timestamp.class, Date.class);
    }

    /**
     * 创建第三方OAPI二代组
     * @return docket
     */
    @Bean
    public Docket oapiTwo() {
        // Same as the V1 third-party group, scoped to com.calvizo.oapi.oapitwo and switched by
        // show_oapi_v2.
        List<RequestParameter> paramList = oapiSignHead();
        return new Docket(DocumentationType.OAS_30).apiInfo(apiInfo())
                .ignoredParameterTypes(classes)
                .select()
                .apis(RequestHandlerSelectors.basePackage("com.calvizo.oapi.oapitwo"))
                .paths(PathSelectors.any())
                .build().groupName("Third Api V2")
                .globalRequestParameters(paramList)
                .enable(showOapiTwo)
                .directModelSubstitute(Timestamp.class, Date.class);
    }

    /**
     * 创建第三方OAPI三代组
     * @return docket
     */
    @Bean
    public Docket oapiThree() {
        // Same again for com.calvizo.oapi.oapithree, switched by show_oapi_v3.
        List<RequestParameter> paramList = oapiSignHead();
        return new Docket(DocumentationType.OAS_30).apiInfo(apiInfo())
                .ignoredParameterTypes(classes)
                .select()
                .apis(RequestHandlerSelectors.basePackage("com.calvizo.oapi.oapithree"))
                .paths(PathSelectors.any())
                .build().groupName("Third Api V3")
                .globalRequestParameters(paramList)
                .enable(showOapiThree)
                .directModelSubstitute(Timestamp.class, Date.class);
    }

    /**
     * 第三方OAPI认证API组
     * @return docket
     */
    @Bean
    public Docket oapiToken() {
        // Shown if at least one third-party group is shown. For example, show_oapi_v2 true with
        // the other two false still enables it.
        if (showOapiOne || showOapiTwo || showOapiThree) {
            showApiToken = true;
        } else {
            showApiToken = false;
        }
        // Unlike the other groups, this one sets no ignored parameter types and no global headers.
        return new Docket(DocumentationType.OAS_30).apiInfo(apiInfo())
                .select()
                .apis(RequestHandlerSelectors.basePackage("com.calvizo.otoken.controller"))
                .paths(PathSelectors.any())
                .build().groupName("Third Api token")
                .enable(showApiToken)
                .directModelSubstitute(Timestamp.class, Date.class);
    }

    /**
     * 设置API信息说明
     * @return 信息
     */
    private ApiInfo apiInfo() {
        // The configured description doubles as the title; the description text is that value with
        // a fixed suffix appended.
        return new ApiInfoBuilder().title(applicationConfig.getDescription())
                .description(applicationConfig.getDescription() + "接口文档")
                .version(applicationConfig.getVersion()).build();
    }

    /**
     * 配置OAPI的接口请求头
     * @return 请求头参数列表
     */
    private List<RequestParameter> oapiSignHead() {
        // Three header parameters, each required and modelled as a plain string.
        List<RequestParameter> paramList = new ArrayList<>();
        // .query here only sets the parameter's model to a scalar string;
        // .in(ParameterType.HEADER) is what places it in the header.
        RequestParameter paramter = new RequestParameterBuilder().name("accesstoken")
                .description("帐号认证token").in(ParameterType.HEADER).required(true).query(param ->
                        param.model(model -> model.scalarModel(ScalarType.STRING))).build();
        paramList.add(paramter);
        paramter = new RequestParameterBuilder().name("timestamp").description("时间戳")
                .in(ParameterType.HEADER).required(true).query(param ->
                        param.model(model -> model.scalarModel(ScalarType.STRING))).build();
        paramList.add(paramter);
        paramter = new RequestParameterBuilder().name("signature").description("签名")
                .in(ParameterType.HEADER).required(true).query(param ->
                        param.model(model -> model.scalarModel(ScalarType.STRING))).build();
        paramList.add(paramter);
        // A new list is returned on each call, so a caller may change it without affecting other
        // groups.
        return paramList;
    }

    /**
     * 配置API的接口请求头
     * @return 请求头参数列表
     */
    private List<RequestParameter> apiSignHead() {
        // Five header parameters: the three tokens are optional, while timestamp and signature are
        // required as in the third-party list.
        List<RequestParameter> paramList = new ArrayList<>();
        RequestParameter paramter = new RequestParameterBuilder().name("accesstoken")
                .description("帐号认证token").in(ParameterType.HEADER).required(false).query(param ->
                        param.model(model -> model.scalarModel(ScalarType.STRING))).build();
        paramList.add(paramter);

        // The robot token and the process code are also optional, so an operation can be
        // documented as needing either token.
        paramter = new RequestParameterBuilder().name("commtoken")
                .description("机器人认证token").in(ParameterType.HEADER).required(false).query(param ->
                        param.model(model -> model.scalarModel(ScalarType.STRING))).build();
        paramList.add(paramter);

        paramter = new RequestParameterBuilder().name("procCode").description("流程编号")
                .in(ParameterType.HEADER).required(false).query(param ->
                        param.model(model -> model.scalarModel(ScalarType.STRING))).build();
        paramList.add(paramter);

        // timestamp and signature are the only required headers in this list.
        paramter = new RequestParameterBuilder().name("timestamp").description("时间戳")
                .in(ParameterType.HEADER).required(true).query(param ->
                        param.model(model -> model.scalarModel(ScalarType.STRING))).build();
        paramList.add(paramter);

        paramter = new RequestParameterBuilder().name("signature").description("签名")
                .in(ParameterType.HEADER).required(true).query(param ->
                        param.model(model -> model.scalarModel(ScalarType.STRING))).build();
        paramList.add(paramter);

        return paramList;
    }

}
