/*
 * Returns the servlet request that Spring's RequestContextHolder has bound to the calling thread,
 * for code that has no request passed in.
 */
package com.raltetix.ctbj.common.util.web;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class ContextHolderUtils {

    /**
     * 当前线程的请求, 不在请求中时抛出 NullPointerException
     */
    public static HttpServletRequest getRequest() {
        return ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
    }
}
