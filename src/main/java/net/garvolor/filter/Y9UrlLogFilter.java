/*
 * Times each HTTP request passing through the servlet filter chain and publishes one access record
 * per request as JSON to the Kafka topic "y9logTopic". init must run first: it fetches the
 * kafkaTemplate bean, records the local host address and parses the comma-separated "skips"
 * parameter. doFilter passes URIs containing any skip fragment straight through. For other URIs it
 * runs the chain, captures the outcome and stack trace on failure, and in finally builds an
 * AccessLog enriched with person or tenant data from Y9ThreadLocalHolder. Exceptions while
 * building or sending the record are printed and swallowed.
 */
package net.garvolor.filter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import net.garvolor.model.AccessLog;
import net.garvolor.model.Person;
import net.garvolor.model.Tenant;
import net.garvolor.util.GarvolorUtil;
import net.garvolor.y9.Y9Context;
import net.garvolor.y9.Y9ThreadLocalHolder;
import net.garvolor.y9.json.Y9JacksonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.util.StringUtils;

/**
 * 访问接口日志过滤器
 */
public class Y9UrlLogFilter implements Filter {

    protected final Logger log = LoggerFactory.getLogger(Y9UrlLogFilter.class);

    /**
     * Substrings tested against the request URI by skipCheck; filled in init and only read
     * afterwards.
     */
    private List<String> skips = new ArrayList<String>();

    private String serverIp = "";

    /**
     * When this is null, doFilter still builds the record but sends nothing.
     */
    private KafkaTemplate<String, Object> kafkaTemplate;

    @Override
    public void destroy() {
    }

    /**
     * If the local host cannot be resolved, serverIp stays "".
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        kafkaTemplate = (KafkaTemplate<String, Object>)Y9Context.getBean("kafkaTemplate");
        // 获取本机对象
        InetAddress addr = null;
        try {
            addr = InetAddress.getLocalHost();
            serverIp = addr.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // Example: "/static,,/health" splits into "/static", "" and "/health"; the empty piece
        // fails hasText and is dropped, so skips holds two entries, kept untrimmed.
        String value = filterConfig.getInitParameter("skips");
        if (StringUtils.hasText(value)) {
            String[] skipPaths = value.split(",");
            for (int i = 0; i < skipPaths.length; i++) {
                if (StringUtils.hasText(skipPaths[i])) {
                    skips.add(skipPaths[i]);
                }
            }
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
        throws IOException, ServletException {
        // Elapsed time stays in raw nanoseconds, so a 3 ms request is logged as "3000000".
        long start = System.nanoTime();
        String errorMessage = "", throwable = "", success = "成功";
        long end = System.nanoTime();
        long elapsedTime = 0;
        Tenant tenant = null;

        // The UUID with its four hyphens removed, 32 hex characters, becomes the record id.
        String uuid = UUID.randomUUID().toString().replaceAll("-", "");

        HttpServletRequest request = (HttpServletRequest)servletRequest;
        String uri = request.getRequestURI();

        // Skipped requests produce no record at all.
        if (skipCheck(uri)) {
            filterChain.doFilter(request, servletResponse);
            return;
        }

        // ServletException, IOException and unchecked exceptions are recorded as "出错" and rethrown.
        try {
            filterChain.doFilter(request, servletResponse);
        } catch (ServletException | IOException | RuntimeException ex) {
            success = "出错";
            errorMessage = ex.getMessage();
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            ex.printStackTrace(printWriter);
            throwable = stringWriter.toString();
            // Rethrowing keeps the caller's original exception; the finally block still publishes
            // the record before it propagates.
            throw ex;
        } finally {
            // finally runs on both the normal and the rethrow path, so each non-skipped request
            // gets one publish attempt.
            end = System.nanoTime();
            elapsedTime = end - start;
            AccessLog log = new AccessLog();
            // Catching here stops a logging failure from replacing an exception already
            // propagating from the chain.
            try {
                log.setLogLevel("RSLOG");
                log.setLogTime(new Date());
                log.setMethodName(uri);
                log.setElapsedTime(String.valueOf(elapsedTime));
                log.setSuccess(success);
                log.setLogMessage(errorMessage);
                log.setThrowable(throwable);
                log.setId(uuid);
                log.setServerIp(serverIp);

                // Read after the chain has run, so this is the person held by Y9ThreadLocalHolder
                // once the request has been handled.
                Person person = Y9ThreadLocalHolder.getPerson();
                if (null != person) {
                    log.setUserId(person.getID());
                    log.setUserName(person.getName());
                    log.setTenantId(person.getTenantID());
                    log.setTenantName(person.getTenantName());
                    log.setDn(person.getDN());

                }

                // The tenant lookup runs only when no person supplied a tenant id and the holder
                // has one; if findOne returns null, the tenant fields stay null.
                if (log.getTenantId() == null) {
                    String tenantId = Y9ThreadLocalHolder.getTenantId();
                    if (StringUtils.hasText(tenantId)) {
                        tenant = GarvolorUtil.getTenantManager().findOne(tenantId);
                        if (null != tenant) {
                            log.setTenantId(tenantId);
                            log.setTenantName(tenant.getName());
                        }
                    }
                }
                String jsonStr = Y9JacksonUtil.writeValueAsString(log);
                if (kafkaTemplate != null) {
                    kafkaTemplate.send("y9logTopic", jsonStr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean skipCheck(String uri) {
        boolean contain = false;
        for (String pattern : this.skips) {
            if (uri.contains(pattern)) {
                contain = true;
                break;
            }
        }
        return contain;
    }

}
