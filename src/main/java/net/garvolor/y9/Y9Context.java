/*
 * Stores Spring's application context statically when Spring sets it, so code outside Spring can
 * fetch beans by name.
 */
package net.garvolor.y9;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class Y9Context implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    public static Object getBean(String name) {
        // Until Spring sets it, the field is null and this throws NullPointerException.
        return applicationContext.getBean(name);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        Y9Context.applicationContext = applicationContext;
    }
}
