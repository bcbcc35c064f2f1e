package com.galnovex.iuap;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.Function;

/**
 * Implements an interface from a map of method name to answer: a plain value, or a function of the call's arguments.
 */
public final class Fakes {

    @SuppressWarnings("unchecked")
    public static <T> T fake(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Object answer = answers.get(method.getName());
            return answer instanceof Function ? ((Function<Object[], Object>) answer).apply(args) : answer;
        });
    }
}
