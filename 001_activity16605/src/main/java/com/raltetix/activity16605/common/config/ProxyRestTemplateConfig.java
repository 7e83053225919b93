package com.raltetix.activity16605.common.config;

import com.raltetix.activity16605.common.util.ProxyRestTemplate;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 需要代理ip请用此方法
 */
@Configuration
public class ProxyRestTemplateConfig {

    @Bean
    public ProxyRestTemplate proxyTemplate(){
        ProxyRestTemplate.setProxyIp("10.62.226.92");
        ProxyRestTemplate.setProxyPort(9000);
        ProxyRestTemplate proxyRestTemplate = new ProxyRestTemplate();
        return proxyRestTemplate;
    }
}
