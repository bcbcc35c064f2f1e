/*
 * Wraps a Runnable so that, on the thread that runs it, context entries are first copied into the
 * SLF4J MDC and into InvocationInfoProxy, then the task runs, and then that context is cleared.
 * Known keys go to their own setters and every other key goes to setParameter. tenantid, userid
 * and callid are also copied under an extra MDC key.
 */
package com.galnovex.iuap.thread;

import com.galnovex.iuap.context.InvocationInfoProxy;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

class ThreadWarpper implements Runnable {
    Runnable runnable;
    /**
     * The iterator is used up by the first run, so running the same wrapper again sets no context.
     */
    Iterator<Map.Entry<String, String>> contextEntries;

    ThreadWarpper(Runnable runnable, Iterator<Map.Entry<String, String>> contextEntries) {
        this.runnable = runnable;
        this.contextEntries = contextEntries;
    }

    @Override
    public void run() {
        while (this.contextEntries.hasNext()) {
            Map.Entry<String, String> entry = this.contextEntries.next();
            String key = entry.getKey();
            String value = entry.getValue();
            // Each entry is put into the MDC under its own name, whatever branch follows.
            MDC.put(key, value);
            if (StringUtils.equals(key, "sysid")) {
                InvocationInfoProxy.setSysid(value);
            } else if (StringUtils.equals(key, "tenantid")) {
                InvocationInfoProxy.setTenantid(value);
                MDC.put("current_tenant_id", value);
            } else if (StringUtils.equals(key, "token")) {
                InvocationInfoProxy.setToken(value);
            } else if (StringUtils.equals(key, "userid")) {
                MDC.put("current_user_name", value);
                InvocationInfoProxy.setUserid(value);
            } else if (StringUtils.equals(key, "callid")) {
                InvocationInfoProxy.setCallid(value);
                MDC.put("call_thread_id", value);
            } else if (StringUtils.equals(key, "locale")) {
                InvocationInfoProxy.setLocale(value);
            } else {
                InvocationInfoProxy.setParameter(key, value);
            }
        }
        // The finally block clears the context even when the task throws. Of the MDC keys it
        // removes only the three extra ones; keys put under their own names at the top of run stay
        // in the MDC.
        try {
            this.runnable.run();
        } finally {
            InvocationInfoProxy.reset();
            MDC.remove("current_user_name");
            MDC.remove("call_thread_id");
            MDC.remove("current_tenant_id");
        }
    }
}
