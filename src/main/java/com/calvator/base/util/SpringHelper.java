/*
 * Spring hands the context to this bean, which stores it in a static field so static code can
 * fetch beans. getBean works only after Spring has created this component.
 */
package com.calvator.base.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * The Class SpringHelper: the running application context, for code that is not a bean.
 */
@Component
public class SpringHelper implements ApplicationContextAware {
	/**
	 * Volatile, so a context stored on the startup thread is seen by other threads.
	 */
	private static volatile ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context) {
		applicationContext = context;
	}

	public static <T> T getBean(Class<T> clazz) {
		return applicationContext.getBean(clazz);
	}
}
