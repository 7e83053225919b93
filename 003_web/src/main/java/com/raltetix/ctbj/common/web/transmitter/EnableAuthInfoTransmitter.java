package com.raltetix.ctbj.common.web.transmitter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * feigh调用的时候传递用户信息
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(EnableAuthInfoTransmitterAutoConfiguration.class)
public @interface EnableAuthInfoTransmitter {


}
