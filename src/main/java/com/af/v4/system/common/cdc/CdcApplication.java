/*
 * Starts the Spring Boot application and scans components under com.af.v4.system.common, so beans
 * in that package tree are picked up.
 */
package com.af.v4.system.common.cdc;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.af.v4.system.common")
public class CdcApplication {
    public static void main(String[] args) {
        SpringApplication.run(CdcApplication.class, args);
    }
}
