/*
 * Error for a request that has no logged-in user; its one constructor hands code 401 and the
 * message to WrappedRuntimeException.
 */
package com.raltetix.ctbj.common.exception;

/**
 * 未登录异常
 */
public class NotLoginException extends WrappedRuntimeException {

    public NotLoginException(String message) {
        super(401, message);
    }
}
