/*
 * Response envelope of code, message and data with a private constructor and no setters, so values
 * come only from the static factories: each success factory uses code 0, and each error factory
 * sets data to null, taking a code from the caller or using 1000.
 */
package com.raltetix.ctbj.common.util;

/**
 * 接口统一返回: code 为 0 表示成功
 */
public class Result {
    private int code;
    private String message;
    private Object data;

    private Result(int code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static Result success(String message) {
        return new Result(0, message, null);
    }

    public static Result success(String message, Object data) {
        return new Result(0, message, data);
    }

    public static Result successData(Object data) {
        // The only factory that supplies its own success message; the other two success factories
        // take the caller's.
        return new Result(0, "成功", data);
    }

    public static Result error(int code, String message) {
        return new Result(code, message, null);
    }

    /**
     * A message-only error carries code 1000, as WrappedRuntimeException does.
     */
    public static Result error(String message) {
        return new Result(1000, message, null);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
