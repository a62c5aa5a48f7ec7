/*
 * Builds the locale resolver Spring MVC uses per request and, while doing so, fixes the
 * process-wide fallback locale.
 */
package com.calvizo.config;

import java.util.Arrays;
import java.util.Locale;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.i18n.AcceptHeaderLocaleResolver;

/**
 * 语言解析：按请求头 Accept-Language 选中文（zh_CN）或英文，未带或不支持时用中文。
 * Bean 名 localeResolver 供 DispatcherServlet 与 ProcessParameterConfig 使用；无请求的线程（定时任务）也默认用中文。
 */
@Configuration
public class I18nConfig {

    @Bean
    public LocaleResolver localeResolver() {
        AcceptHeaderLocaleResolver resolver = new AcceptHeaderLocaleResolver();
        resolver.setSupportedLocales(Arrays.asList(Locale.SIMPLIFIED_CHINESE, Locale.ENGLISH));
        resolver.setDefaultLocale(Locale.SIMPLIFIED_CHINESE);
        // The holder's default is static and serves every thread with no bound locale context, so
        // setting it at bean creation covers scheduled jobs before any request arrives.
        LocaleContextHolder.setDefaultLocale(Locale.SIMPLIFIED_CHINESE);
        return resolver;
    }
}
