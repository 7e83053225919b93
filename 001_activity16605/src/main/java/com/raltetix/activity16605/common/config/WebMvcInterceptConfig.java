package com.raltetix.activity16605.common.config;

import com.raltetix.activity16605.common.RedisKeys;
import com.raltetix.ctbj.common.exception.WrappedRuntimeException;
import com.raltetix.ctbj.common.util.AesHexUtils;
import com.raltetix.ctbj.common.util.StringUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * @Description: mvc拦截配置
 */
@Configuration
public class WebMvcInterceptConfig implements WebMvcConfigurer {

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Calling the @Bean method inside this @Configuration class returns the container's single
        // interceptor instance rather than a new object.
        InterceptorRegistration userInterceptor = registry.addInterceptor(getUserInterceptor());
        userInterceptor.addPathPatterns("/activity/**");
        // 这个url没有登录状态 openId从请求中获取
        userInterceptor.excludePathPatterns("/activity/callback/scan");
        userInterceptor.excludePathPatterns("/activity/daily-info");
    }

    @Bean
    public UserInterceptor getUserInterceptor(){
        return new UserInterceptor();
    }

    private class UserInterceptor extends HandlerInterceptorAdapter {

        public boolean preHandle (HttpServletRequest request, HttpServletResponse response, Object handler){
            // getSession() creates a session when none exists, so a decrypted openId is kept for
            // as long as that session lives.
            HttpSession session = request.getSession();
            // 已经存在openId
            String openId = (String)session.getAttribute(RedisKeys.OPEN_ID);
            if(openId != null){
                return true;
            }
            // 从请求查询是否有效: openId 与手机号一样加密传来, 无法解密则非法
            openId = AesHexUtils.decryption(request.getParameter("openId"));
            // A blank result is treated as failed decryption; the exception reaches
            // GlobalExceptionHandler, which returns its code and message instead of calling the
            // controller.
            if (StringUtils.isBlank(openId)){
                throw new WrappedRuntimeException("非法访问");
            }
            // Cached here so the session check above succeeds on every later request and
            // decryption runs once per session.
            session.setAttribute(RedisKeys.OPEN_ID,openId);
            return true;
        }
    }
}
