package com.blockchain

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.builder.SpringApplicationBuilder

@SpringBootApplication
class App

/**
 * Passing args through lets Spring Boot apply command-line property overrides at startup. AWT stays
 * available (not headless) for the tray icon and for opening the wallet.
 */
fun main(args: Array<String>) {
    SpringApplicationBuilder(App::class.java).headless(false).run(*args)
}
