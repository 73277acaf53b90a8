/*
 * Boots the Spring application and registers four servlet filters with orders 1 to 4, with lower
 * orders running first. A request therefore meets CAS ticket validation, then the CAS assertion
 * thread-local filter, then the user-online filter, then the URL-log filter. Each filter takes its
 * settings from configuration properties as init parameters.
 */
package net.garvolor;

import javax.servlet.Filter;

import net.garvolor.filter.Y9UrlLogFilter;
import net.garvolor.filter.Y9UserOnlineFilter;

import org.jasig.cas.client.util.AssertionThreadLocalFilter;
import org.jasig.cas.client.validation.Cas30ProxyReceivingTicketValidationFilter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;

@SpringBootApplication
public class GarvolorApplication {

    public static void main(String[] args) {
        SpringApplication.run(GarvolorApplication.class, args);
    }

    @Bean
    public FilterRegistrationBean<Filter> casValidationFilter(@Value("${cas.server-url-prefix}") String urlPrefix,
        @Value("${cas.server-name}") String serverName) {
        return register(new Cas30ProxyReceivingTicketValidationFilter(), 1, "casServerUrlPrefix", urlPrefix,
            "serverName", serverName);
    }

    @Bean
    public FilterRegistrationBean<Filter> casAssertionFilter() {
        // Order 2 puts it after validation, so the assertion that validation leaves in the session
        // is held per thread for the two filters after it.
        return register(new AssertionThreadLocalFilter(), 2);
    }

    @Bean
    public FilterRegistrationBean<Filter> userOnlineFilter(@Value("${y9.user-online.skips}") String skips) {
        return register(new Y9UserOnlineFilter(), 3, "skips", skips);
    }

    /** Its init looks up kafkaTemplate through Y9Context while Tomcat starts. */
    @Bean
    @DependsOn("y9Context")
    public FilterRegistrationBean<Filter> urlLogFilter(@Value("${y9.url-log.skips}") String skips) {
        return register(new Y9UrlLogFilter(), 4, "skips", skips);
    }

    private static FilterRegistrationBean<Filter> register(Filter filter, int order, String... initParameters) {
        FilterRegistrationBean<Filter> registration = new FilterRegistrationBean<Filter>(filter);
        registration.setOrder(order);
        // Arguments are name, value pairs: ("skips", s) adds one init parameter skips=s. An odd
        // count makes i + 1 run past the array and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < initParameters.length; i += 2) {
            registration.addInitParameter(initParameters[i], initParameters[i + 1]);
        }
        return registration;
    }
}
