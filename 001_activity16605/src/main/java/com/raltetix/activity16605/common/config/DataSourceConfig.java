/*
 * Builds two JDBC connection pools from separate property groups: spring.datasource for the main
 * database and spring.datasource.activity for the activity database. Each pool is wrapped in a
 * JdbcTemplate and a NamedParameterJdbcTemplate. Each DataSource is built from its own
 * DataSourceProperties bean, and each template takes its pool or template by qualifier name, so
 * the two chains never cross. The main beans are marked primary, so an unqualified injection of
 * DataSource, DataSourceProperties or JdbcTemplate receives the main one.
 */
package com.raltetix.activity16605.common.config;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

@Configuration
public class DataSourceConfig {

    /**
     * 主数据源属性
     */
    @Primary
    @Bean(name = "mainDataSourceProperties")
    @ConfigurationProperties(prefix = "spring.datasource")
    public DataSourceProperties mainDataSourceProperties() {
        return new DataSourceProperties();
    }

    /**
     * 主数据源
     */
    @Primary
    @Bean(name = "mainDataSource")
    @ConfigurationProperties(prefix = "spring.datasource")
    public DataSource mainDataSource() {
        // Inside a @Configuration class this call returns the same bound properties bean rather
        // than a fresh unbound object. The builder applies url, username, password and driver from
        // it, and the @ConfigurationProperties on this method then binds remaining pool settings
        // under the same prefix onto the built pool.
        return mainDataSourceProperties().initializeDataSourceBuilder().build();
    }

    /**
     * 主数据源JdbcTemplate
     */
    @Primary
    @Bean(name = "mainJdbcTemplate")
    public JdbcTemplate mainJdbcTemplate(@Qualifier("mainDataSource") DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    /**
     * Deliberately not primary: a second primary DataSourceProperties bean would make every
     * unqualified injection of that type ambiguous.
     */
    @Bean(name = "activityDataSourceProperties")
    @ConfigurationProperties(prefix = "spring.datasource.activity")
    public DataSourceProperties activityDataSourceProperties() {
        return new DataSourceProperties();
    }

    /**
     * 活动数据源
     */
    @Bean(name = "activityDataSource")
    @ConfigurationProperties(prefix = "spring.datasource.activity")
    public DataSource activityDataSource() {
        // Same two-step binding as the main pool, but every setting is read from the activity
        // prefix only, so nothing is inherited from spring.datasource.
        return activityDataSourceProperties().initializeDataSourceBuilder().build();
    }

    /**
     * 活动数据源JdbcTemplate
     */
    @Bean(name = "activityJdbcTemplate")
    public JdbcTemplate activityJdbcTemplate(@Qualifier("activityDataSource") DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    /**
     * 配置 NamedParameterJdbcTemplate
     * 为了使用 sql中的 where field = :fieldName 的方式进行参数传递
     * @param jdbcTemplate
     * @return
     */
    @Bean(name = "activityNamedParameterJdbcTemplate")
    public NamedParameterJdbcTemplate activityNamedParameterJdbcTemplate(@Qualifier("activityJdbcTemplate") JdbcTemplate jdbcTemplate) {
        // Shares the activity JdbcTemplate and so its pool; named parameters are rewritten to
        // positional ones before they reach that template.
        return new NamedParameterJdbcTemplate(jdbcTemplate);
    }


    /**
     * 配置 NamedParameterJdbcTemplate
     * 为了使用 sql中的 where field = :fieldName 的方式进行参数传递
     * @param jdbcTemplate
     * @return
     */
    @Bean(name = "mainNamedParameterJdbcTemplate")
    public NamedParameterJdbcTemplate mainNamedParameterJdbcTemplate(@Qualifier("mainJdbcTemplate") JdbcTemplate jdbcTemplate) {
        return new NamedParameterJdbcTemplate(jdbcTemplate);
    }
}
