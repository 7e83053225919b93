/*
 * Contract for enums carrying a numeric code and a message.
 */
package com.raltetix.ctbj.common.enums;

public interface EnumBase {

    Integer getCode();
    String getMessage();
}
