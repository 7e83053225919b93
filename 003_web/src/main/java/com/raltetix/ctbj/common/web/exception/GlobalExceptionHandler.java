/*
 * Maps exceptions escaping any controller to a Result response body instead of an error page, so
 * callers get the same JSON shape on failure. Spring picks the handler whose declared exception
 * type is closest to the thrown one, so the Exception handler only sees what the more specific
 * handlers don't match.
 */
package com.raltetix.ctbj.common.web.exception;

import com.raltetix.ctbj.common.exception.AccessForbiddenException;
import com.raltetix.ctbj.common.exception.NotLoginException;
import com.raltetix.ctbj.common.exception.WrappedException;
import com.raltetix.ctbj.common.exception.WrappedRuntimeException;
import com.raltetix.ctbj.common.util.Result;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 统一异常处理
 *
 */
@RestControllerAdvice
@ControllerAdvice
public class GlobalExceptionHandler {

    private static final Logger logger = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    /**
     * 参数错误异常
     */
    @ExceptionHandler(IllegalArgumentException.class)
    public Result handleIllegalArgumentException(IllegalArgumentException e) {
        return Result.error(e.getMessage());
    }

    /**
     * 服务异常
     */
    @ExceptionHandler(WrappedException.class)
    public Result handleServiceException(WrappedException e) {
        // Wrapped exceptions carry their own code, which is passed through unchanged alongside the
        // message.
        return Result.error(e.getCode(), e.getMessage());
    }

    /**
     * 非受检异常
     */
    @ExceptionHandler(WrappedRuntimeException.class)
    public Result handleServiceRuntimeException(WrappedRuntimeException e) {
        return Result.error(e.getCode(), e.getMessage());
    }

    /**
     * 未登录异常，返回 401
     */
    @ExceptionHandler(NotLoginException.class)
    public Result handleServiceRuntimeException(NotLoginException e) {
        // The 401 is set as the code inside the Result; the method itself sets no HTTP status.
        return Result.error(401, e.getMessage());
    }


    /**
     * 无权限异常，返回 403
     */
    @ExceptionHandler(AccessForbiddenException.class)
    public Result handleServiceRuntimeException(AccessForbiddenException e) {
        return Result.error(403, e.getMessage());
    }

    /**
     * 其他异常
     */
    @ExceptionHandler(Exception.class)
    public Result handleDefaultException(Exception e) {
        // Only this fallback logs, with the stack trace, since the client receives a fixed generic
        // message instead of the exception's own.
        logger.error("捕捉到未处理的异常。", e);
        return Result.error("服务器异常。");
    }


}
