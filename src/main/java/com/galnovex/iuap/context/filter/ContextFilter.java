/*
 * Copies per-request context values from cookies into InvocationInfoProxy and the SLF4J MDC, then
 * passes the request down the filter chain and clears those values when the request finishes.
 * doFilter reads the request cookies, or pairs parsed from an Authority header, and sends each
 * known name to its own setter. Three names go to MDC keys instead, and every other name goes to
 * setParameter. The finally block calls clear so values set for one request do not stay on the
 * thread for later work.
 */
package com.galnovex.iuap.context.filter;

import com.galnovex.iuap.context.InvocationInfoProxy;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * 1. 将HttpRequest里的Cookie值获取出并保存到InvocationInfoProxy ,目前仅支持String类型数据的转换
 * 2. cookie的String请转换为自己设定的类型
 */

public class ContextFilter implements Filter {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Status written to the response when reading the context, or any later step in the filter
     * chain, throws.
     */
    private static final int SC_INTERNAL_SERVER_ERROR = 500;

    private static final String PARAM_SYSID = "u_sysid";
    private static final String PARAM_CALLID = "u_callid";
    private static final String PARAM_LOCALE = "u_locale";
    private static final String PARAM_THEME = "u_theme";
    private static final String PARAM_TIMEZONE = "u_timezone";
    private static final String PARAM_TENANTID = "tenantid";
    private static final String PARAM_USERCODE = "u_usercode";
    private static final String PARAM_TOKEN = "token";
    public ContextFilter() {

    }

    public void init(FilterConfig filterConfig) throws ServletException {

    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request,
			final ServletResponse response,
			FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest hrequest = (HttpServletRequest) request;
        HttpServletResponse rp = (HttpServletResponse) response;
        try {

			Cookie[] cookies = hrequest.getCookies();

			// When this header is non-blank, the pairs parsed from it replace the request's
			// cookies completely rather than being added to them.
			String authority = hrequest.getHeader("Authority");//cookie也可能放在header中的Authority

			if (StringUtils.isNotBlank(authority)) {

				Set<Cookie> cookieSet= new HashSet<Cookie>();
				for (String s : authority.split(";")) {
					// For example, the header "u_sysid=a; tenantid=t1; flag" yields the pairs
					// (u_sysid, a), (tenantid, t1) and (flag, ""); the limit of 2 keeps any later
					// '=' inside the value.
					String[] cookieArr = s.split("=", 2);//如：key=value，没有=时值为空
					String key = StringUtils.trim(cookieArr[0]);
					String value = cookieArr.length > 1 ? StringUtils.trim(cookieArr[1]) : "";

					try {
						Cookie cookie = new Cookie(key, value);
						cookieSet.add(cookie);
					} catch (IllegalArgumentException e) {
						// 名称为空、含空格或为保留字时不能作为Cookie，跳过该项
					}
				}

				// HashSet iteration order is not the header order, so the parsed cookies are not
				// guaranteed to be handled in the order they were sent.
				cookies = cookieSet.toArray(new Cookie[0]);

			}

			if (cookies != null) {
        	for (Cookie cookie:cookies){
        		String cname = cookie.getName();
        		String cvalue = cookie.getValue();
                //保存到线程中间变量
                if (cname.equals(PARAM_SYSID)){
                    InvocationInfoProxy.setSysid(cvalue);
                }else if(cname.equals(PARAM_TENANTID)){
                    InvocationInfoProxy.setTenantid(cvalue);
                }else if(cname.equals(PARAM_USERCODE)){
                    InvocationInfoProxy.setUserid(cvalue);
                }else if(cname.equals(PARAM_CALLID)){
                    InvocationInfoProxy.setCallid(cvalue);
                }else if(cname.equals(PARAM_LOCALE)){
                    InvocationInfoProxy.setLocale(cvalue);
                }else if(cname.equals(PARAM_TIMEZONE)){
                    InvocationInfoProxy.setTimeZone(cvalue);
                }else if(cname.equals(PARAM_TOKEN)){
                    InvocationInfoProxy.setToken(cvalue);
                }else if(cname.equals(PARAM_THEME)){
                    InvocationInfoProxy.setTheme(cvalue);
                }else if(cname.equals("current_tenant_id")){
					MDC.put("current_tenant_id", cvalue);
				}else if(cname.equals("current_user_name")){
					MDC.put("current_user_name", cvalue);
				}else if(cname.equals("call_thread_id")){
					MDC.put("call_thread_id", cvalue);
				}else{
                    InvocationInfoProxy.setParameter(cname,cvalue);
                }
        	}
			}
        	// The chain runs inside the try, so exceptions from downstream filters and servlets
        	// are also logged, reported with status 500 and rethrown.
        	chain.doFilter(request, response);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			rp.setStatus(SC_INTERNAL_SERVER_ERROR);
			rp.getWriter().write("get InvocationInfo error:" + e.getMessage());
			// The caught exception is logged above but is not chained into this RuntimeException.
			throw new RuntimeException("get InvocationInfo error!");
		} finally {
			//释放线程变量
			clear();
		}
    }

    /**
     * Resets InvocationInfoProxy and removes only the three MDC keys that doFilter may have put,
     * leaving other MDC entries untouched.
     */
    private void clear() {
        InvocationInfoProxy.reset();
		MDC.remove("current_user_name");
		MDC.remove("call_thread_id");
		MDC.remove("current_tenant_id");
    }


}
