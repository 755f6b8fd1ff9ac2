/*
 * Starts the Spring context first, then writes the OpenAPI document, so the beans holding the
 * settings exist before generation runs.
 */
package com.calvator;

import com.calvator.swagger.util.SwaggerUtil;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The start: runs the application, then writes swagger.json.
 */
@SpringBootApplication
public class SwaggerApplication {

	public static void main(String[] args) {
		SpringApplication.run(SwaggerApplication.class, args);
		SwaggerUtil.generate();
	}
}
