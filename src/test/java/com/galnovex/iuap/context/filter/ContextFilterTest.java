/*
 * Checks that ContextFilter fills InvocationInfoProxy from request cookies, or from the Authority
 * header when one is present, while the chain runs, and clears the context afterwards. filter
 * fakes the request and response, records every context value from inside the chain, then asserts
 * the context is empty again.
 */
package com.galnovex.iuap.context.filter;

import static com.galnovex.iuap.Fakes.fake;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galnovex.iuap.context.InvocationInfoProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class ContextFilterTest {

    private static List<String> filter(Cookie[] cookies, String authority) throws Exception {
        Map<String, Object> answers = new HashMap<>();
        answers.put("getCookies", cookies);
        // Only the Authority header answers; every other header name reads as null.
        answers.put("getHeader", (Function<Object[], Object>) args -> "Authority".equals(args[0]) ? authority : null);
        List<String> seen = new ArrayList<>();
        new ContextFilter().doFilter(fake(HttpServletRequest.class, answers),
                fake(HttpServletResponse.class, Collections.emptyMap()), (request, response) -> seen.addAll(Arrays.asList(
                        InvocationInfoProxy.getSysid(), InvocationInfoProxy.getTenantid(), InvocationInfoProxy.getUserid(),
                        InvocationInfoProxy.getCallid(), InvocationInfoProxy.getLocale(), InvocationInfoProxy.getTimeZone(),
                        InvocationInfoProxy.getToken(), InvocationInfoProxy.getTheme(), InvocationInfoProxy.getParameter("other"))));
        // Checked after doFilter returns on the same thread, so these nulls show the filter reset
        // the context.
        assertNull(InvocationInfoProxy.getSysid());
        assertNull(InvocationInfoProxy.getParameter("other"));
        return seen;
    }

    @Test
    public void cookiesReachTheContextWhileTheChainRuns() throws Exception {
        // Per the expected list, u_usercode fills userid, the unprefixed tenantid and token
        // cookies are read too, and other lands as a named parameter.
        Cookie[] cookies = {new Cookie("u_sysid", "s"), new Cookie("tenantid", "t"), new Cookie("u_usercode", "u"),
            new Cookie("u_callid", "c"), new Cookie("u_locale", "zh"), new Cookie("u_timezone", "GMT+8"),
            new Cookie("token", "k"), new Cookie("u_theme", "dark"), new Cookie("other", "o")};
        assertEquals(Arrays.asList("s", "t", "u", "c", "zh", "GMT+8", "k", "dark", "o"),
                filter(cookies, null));
    }

    @Test
    public void authorityHeaderTakesTheCookiesPlaceAndSplitsOnTheFirstEquals() throws Exception {
        List<String> seen = filter(new Cookie[] {new Cookie("u_sysid", "cookie")},
                "u_sysid=s; flag; token=abc==; other=");
        // Expected: the header replaces every cookie, so the sysid cookie is ignored. The bare
        // flag item is skipped, token keeps abc== because only the first = splits, and other=
        // yields an empty string.
        assertEquals(Arrays.asList("s", null, null, null, null, null, "abc==", null, ""), seen);
    }
}
