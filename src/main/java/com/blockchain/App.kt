package com.blockchain

import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.SpringBootApplication

@SpringBootApplication
class App

/**
 * Passing args through lets Spring Boot apply command-line property overrides at startup.
 */
fun main(args: Array<String>) {
    SpringApplication.run(App::class.java, *args)
}
