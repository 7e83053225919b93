/*
 * Process-wide singleton over one Hutool Snowflake made with default settings, so every nextId
 * call in the process draws from the same generator.
 */
package com.raltetix.ctbj.common.util;

import cn.hutool.core.lang.Snowflake;

/**
 * 全局唯一 long 型 id
 */
public class SnowFlake {

    private static final SnowFlake INSTANCE = new SnowFlake();

    private final Snowflake snowflake = new Snowflake();

    public static SnowFlake instance() {
        return INSTANCE;
    }

    public long nextId() {
        return snowflake.nextId();
    }
}
