/*
 * Unchecked exception carrying an integer code beside its message; the message-only constructor
 * uses code 1000.
 */
package com.raltetix.ctbj.common.exception;

import com.raltetix.ctbj.common.enums.EnumBase;

public class WrappedRuntimeException extends RuntimeException {
    private int code;

    public WrappedRuntimeException(int code) {
        this.code = code;
    }

    public WrappedRuntimeException(int code, String message) {
        super(message);
        this.code = code;
    }

    public WrappedRuntimeException(String message) {
        super(message);
        this.code = 1000;
    }

    /**
     * getCode returns Integer, so an enum constant with a null code fails here with
     * NullPointerException while unboxing.
     */
    public WrappedRuntimeException(EnumBase error) {
        super(error.getMessage());
        this.code = error.getCode();
    }

    public int getCode() {
        return code;
    }
}
