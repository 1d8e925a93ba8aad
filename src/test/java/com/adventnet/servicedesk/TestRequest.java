package com.adventnet.servicedesk;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** A request with the given parameters, whose attributes are kept in a map. */
public final class TestRequest {

    private TestRequest() {
    }

    public static HttpServletRequest create(Map<String, String> params) {
        Map<String, Object> attributes = new HashMap<>();
        return (HttpServletRequest) Proxy.newProxyInstance(TestRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getParameter":
                    return params.get(args[0]);
                case "getAttribute":
                    return attributes.get(args[0]);
                case "setAttribute":
                    return attributes.put((String) args[0], args[1]);
                case "getLocale":
                    return Locale.ENGLISH;
                default:
                    return null;
            }
        });
    }
}
