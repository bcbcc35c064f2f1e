/*
 * Holds per-thread call context: the fixed fields (sysid, tenantid, userid, callid, locale,
 * timezone, token, theme) sit in one thread-local map, and free-form named parameters sit in
 * another. Each setter writes to the current thread's map and each getter reads from it. A value
 * set on one thread is therefore invisible on others, and a getter returns null until its setter
 * has run on that thread. reset drops both maps. On pooled threads reset has to run when a request
 * ends, or the next request on that thread sees the old values.
 */
package com.galnovex.iuap.context;

import java.util.HashMap;
import java.util.Map;

/**
 * 当前线程的调用上下文
 */
public class InvocationInfoProxy {

    /**
     * withInitial creates the map lazily for each thread, so get never returns null and the
     * setters need no null check.
     */
    private static final ThreadLocal<Map<String, String>> INFO = ThreadLocal.withInitial(HashMap::new);

    private static final ThreadLocal<Map<String, String>> PARAMETERS = ThreadLocal.withInitial(HashMap::new);

    public static void setSysid(String sysid) {
        INFO.get().put("sysid", sysid);
    }

    public static String getSysid() {
        return INFO.get().get("sysid");
    }

    public static void setTenantid(String tenantid) {
        INFO.get().put("tenantid", tenantid);
    }

    public static String getTenantid() {
        return INFO.get().get("tenantid");
    }

    public static void setUserid(String userid) {
        INFO.get().put("userid", userid);
    }

    public static String getUserid() {
        return INFO.get().get("userid");
    }

    public static void setCallid(String callid) {
        INFO.get().put("callid", callid);
    }

    public static String getCallid() {
        return INFO.get().get("callid");
    }

    public static void setLocale(String locale) {
        INFO.get().put("locale", locale);
    }

    public static String getLocale() {
        return INFO.get().get("locale");
    }

    public static void setTimeZone(String timeZone) {
        INFO.get().put("timezone", timeZone);
    }

    public static String getTimeZone() {
        return INFO.get().get("timezone");
    }

    public static void setToken(String token) {
        INFO.get().put("token", token);
    }

    public static String getToken() {
        return INFO.get().get("token");
    }

    public static void setTheme(String theme) {
        INFO.get().put("theme", theme);
    }

    public static String getTheme() {
        return INFO.get().get("theme");
    }

    public static void setParameter(String name, String value) {
        PARAMETERS.get().put(name, value);
    }

    public static String getParameter(String name) {
        return PARAMETERS.get().get(name);
    }

    /**
     * 清除当前线程的上下文
     */
    public static void reset() {
        INFO.remove();
        PARAMETERS.remove();
    }
}
