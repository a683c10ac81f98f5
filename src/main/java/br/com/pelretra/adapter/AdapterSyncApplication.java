/*
 * Boots the Spring Boot application and turns on Spring's scheduled-task support, so @Scheduled
 * methods in the context get run.
 */
package br.com.pelretra.adapter;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@SpringBootApplication
public class AdapterSyncApplication {

	public static void main(String[] args) {
		SpringApplication.run(AdapterSyncApplication.class, args);
	}
}
