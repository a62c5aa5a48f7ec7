package com.calvizo.common.util;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * Static access to the application context: beans and i18n messages.
 * As a BeanFactoryPostProcessor it is created before every ordinary bean, so beans may use it while they are built.
 */
@Component
public class SpringUtils implements ApplicationContextAware, BeanFactoryPostProcessor {

    /**
     * Static so the static getters can reach it. It stays null until Spring calls
     * setApplicationContext.
     */
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // nothing to change: implemented only to be instantiated early
    }

    public static <T> T getBean(Class<T> clazz) {
        // Before the context is set, getBean throws NullPointerException. getMessage returns the
        // key instead.
        return context.getBean(clazz);
    }

    public static Object getBean(String name) {
        return context.getBean(name);
    }

    public static <T> T getBean(String name, Class<T> clazz) {
        return context.getBean(name, clazz);
    }

    /** The message of the key in the current locale; the key itself when there is none. */
    public static String getMessage(String key) {
        // The cast passes null as the whole argument array, not as one null argument.
        return getMessage(key, (Object[]) null);
    }

    public static String getMessage(String key, Object... args) {
        // With no context yet, or a null key, the key itself is returned.
        if (key == null || context == null) {
            return key;
        }
        try {
            // The key is also the default message, so an unknown key gives the key back instead of
            // NoSuchMessageException.
            return context.getMessage(key, args, key, LocaleContextHolder.getLocale());
        } catch (Exception e) {
            return key;
        }
    }
}
