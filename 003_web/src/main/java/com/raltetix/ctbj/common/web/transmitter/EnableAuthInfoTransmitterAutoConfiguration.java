/*
 * Registers the Feign auth-header interceptor as a bean; EnableAuthInfoTransmitter pulls this
 * configuration in through @Import.
 */
package com.raltetix.ctbj.common.web.transmitter;

import org.springframework.context.annotation.Bean;

/**
 * 用户上下文
 */
public class EnableAuthInfoTransmitterAutoConfiguration {

    @Bean
    public AuthInfoTransmitterIntercepter transmitUserInfo2FeighHttpHeader() {
        return new AuthInfoTransmitterIntercepter();
    }
}
