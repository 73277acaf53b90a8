/*
 * Keeps a User in the HTTP session for CAS-authenticated requests and hands it to the online-user
 * manager after each request. init parses the comma-separated "skips" parameter. doFilter lets
 * URIs containing any skip fragment pass untouched. Otherwise it creates the session if needed,
 * and stores a User built from the CAS principal's attributes when the session holds none. It then
 * runs the chain and saves whatever User the still-valid session holds.
 */
package net.garvolor.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.garvolor.model.User;
import net.garvolor.util.GarvolorUtil;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.util.AssertionHolder;
import org.jasig.cas.client.validation.Assertion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 
 * 在线人员的过滤器
 * 
 */
public class Y9UserOnlineFilter implements Filter {

    protected final Logger log = LoggerFactory.getLogger(Y9UserOnlineFilter.class);

    private List<String> skips = new ArrayList<String>();

    @Override
    public void destroy() {
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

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
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
        throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest)servletRequest;

        // 过滤不必要的接口
        String uri = request.getRequestURI();

        // 过滤不必要的URL
        if (skipCheck(uri)) {
            chain.doFilter(request, servletResponse);
            return;
        }
        // getSession() creates a session when none exists, so saveToSession always has one to
        // write to.
        HttpSession session = request.getSession();

        // Null when no CAS assertion is bound to this thread. No User is then created, but one
        // stored by an earlier request in this session is still saved below.
        Assertion assertion = AssertionHolder.getAssertion();
        if (assertion != null) {
            AttributePrincipal ap = assertion.getPrincipal(); // 用于获取当前用户信息
            saveToSession(ap, session);

        }
        chain.doFilter(servletRequest, servletResponse);

        // 记录在线人员. The handler may have invalidated the session, as logout does.
        session = request.getSession(false);
        User uo = session == null ? null : (User)session.getAttribute("y9User");
        if (uo != null) {
            // Runs after every non-skipped request whose session holds a User, so the same User,
            // with the same id, is saved repeatedly over the session's life.
            GarvolorUtil.getUserOnlineManager().save(uo);
        }

    }

    private void saveToSession(AttributePrincipal ap, HttpSession session) {
        // 判断是否已在Session存在相关用户信息
        User uo = (User)session.getAttribute("y9User");
        // Only the first authenticated request of a session builds the User; later requests reuse
        // it unchanged even if the principal's attributes differ.
        if (uo == null) {
            // 设定Session
            String loginName = ap.getName();
            final Map<String, Object> attrs = ap.getAttributes();
            // A missing attribute key leaves the matching User field null.
            String tenantID = (String)attrs.get("tenantID");
            String personID = (String)attrs.get("personID");
            String guidPath = (String)attrs.get("guidPath");
            String tenantName = (String)attrs.get("tenantName");
            String tenantLoginName = (String)attrs.get("tenantLoginName");
            uo = new User();
            // The id is a fresh hyphen-free UUID per session, distinct from personID.
            uo.setId(UUID.randomUUID().toString().replaceAll("-", ""));
            uo.setLoginName(loginName);
            uo.setGuidPath(guidPath);
            uo.setPersonID(personID);
            uo.setTenantID(tenantID);
            uo.setTenantLoginName(tenantLoginName);
            uo.setTenantName(tenantName);
            session.setAttribute("y9User", uo);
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
