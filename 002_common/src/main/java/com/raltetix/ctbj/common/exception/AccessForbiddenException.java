/*
 * Runtime exception fixed to status code 403, carrying only the message the caller supplies.
 */
package com.raltetix.ctbj.common.exception;

/**
 * 无权限异常
 */
public class AccessForbiddenException extends WrappedRuntimeException {

    public AccessForbiddenException(String message) {
        super(403, message);
    }
}
