/*
 * Copies proxy.ip and proxy.port from configuration into ProxyRestTemplate's static fields and
 * exposes an instance as a bean.
 */
package com.raltetix.activity16605.common.config;

import com.raltetix.activity16605.common.util.ProxyRestTemplate;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 需要代理ip请用此方法
 */
@Configuration
public class ProxyRestTemplateConfig {

    @Value("${proxy.ip}")
    private String proxyIp;

    @Value("${proxy.port}")
    private Integer proxyPort;

    @Bean
    public ProxyRestTemplate proxyTemplate(){
        // These must be set before any request, because the first getRestTemplate call builds the
        // client and throws if either value is missing.
        ProxyRestTemplate.setProxyIp(proxyIp);
        ProxyRestTemplate.setProxyPort(proxyPort);
        ProxyRestTemplate proxyRestTemplate = new ProxyRestTemplate();
        return proxyRestTemplate;
    }
}
