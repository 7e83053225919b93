/*
 * Starts the Spring Boot application, whose component scanning and auto-configuration load the
 * configuration and handler classes in this package tree.
 */
package com.raltetix.activity16605;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class Activity16605Application {

	public static void main(String[] args) {
		SpringApplication.run(Activity16605Application.class, args);
	}
}
