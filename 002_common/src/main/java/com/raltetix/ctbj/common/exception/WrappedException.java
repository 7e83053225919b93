/*
 * Checked exception that carries a numeric code beside its message, either a default or the code
 * of an EnumBase item, and offers no way to change the code afterwards.
 */
package com.raltetix.ctbj.common.exception;

import com.raltetix.ctbj.common.enums.EnumBase;

public class WrappedException extends Exception {
    private int code;

    /**
     * A message-only error always carries code 1000.
     */
    public WrappedException(String message) {
        super(message);
        this.code = 1000;
    }

    public WrappedException(EnumBase error) {
        super(error.getMessage());
        this.code = error.getCode();
    }

    public int getCode() {
        return code;
    }
}
