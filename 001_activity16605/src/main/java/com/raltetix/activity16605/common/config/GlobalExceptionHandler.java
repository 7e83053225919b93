/*
 * Turns exceptions thrown while handling web requests into Result response bodies, logging each
 * one first. Spring picks the handler whose declared exception type is closest to the thrown one.
 * So WrappedException and WrappedRuntimeException keep their own code and message, while any other
 * exception becomes code 1 with a generic message.
 */
package com.raltetix.activity16605.common.config;

import com.raltetix.ctbj.common.exception.WrappedException;
import com.raltetix.ctbj.common.exception.WrappedRuntimeException;
import com.raltetix.ctbj.common.util.Result;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

@ControllerAdvice
public class GlobalExceptionHandler {

    protected final static Logger logger = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    /**
     * 捕获自定义异常
     */
    @ExceptionHandler(value = WrappedException.class)
    @ResponseBody
    public Result wrappedExceptionHandler(WrappedException e) {
        logger.error("捕获到异常:{}",e);
        return Result.error(e.getCode(),e.getMessage());
    }

    /**
     * 捕获异常
     */
    @ExceptionHandler(value = Exception.class)
    @ResponseBody
    public Result exceptionHandler(Exception e) {
        logger.error("捕获到异常:{}",e);
        // Catch-all: the real exception text stays in the log and does not reach the response.
        return Result.error(1,"系统异常");
    }

    /**
     * 捕获自定义异常
     */
    @ExceptionHandler(value = WrappedRuntimeException.class)
    @ResponseBody
    public Result wrappedRuntimeExceptionHandler(WrappedRuntimeException e) {
        logger.error("捕获到异常:{}",e);
        return Result.error(e.getCode(),e.getMessage());
    }
}
