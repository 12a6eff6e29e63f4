/*
 * Spring Boot entry point; main starts the application context, scanning components from this
 * package downward.
 */
package com.norverio.sms.multitenant;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class MultitenantApplication {

	public static void main(String[] args) {
		SpringApplication.run(MultitenantApplication.class, args);
	}
}
