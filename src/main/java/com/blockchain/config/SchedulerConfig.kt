/*
 * Registers a 30-thread scheduler, with threads named bcd-pool-, as the one Spring uses for
 * scheduled tasks so they can run concurrently, and logs once after the configuration bean is
 * built.
 */
package com.blockchain.config

import mu.KotlinLogging
import org.springframework.context.annotation.Configuration
import org.springframework.scheduling.annotation.EnableScheduling
import org.springframework.scheduling.annotation.SchedulingConfigurer
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler
import org.springframework.scheduling.config.ScheduledTaskRegistrar
import javax.annotation.PostConstruct

@Configuration
@EnableScheduling
class SchedulerConfig : SchedulingConfigurer {
    private val logger = KotlinLogging.logger {}

    private val POOL_SIZE = 30

    override fun configureTasks(taskRegistrar: ScheduledTaskRegistrar) {
        val threadPoolTaskScheduler = ThreadPoolTaskScheduler()
        threadPoolTaskScheduler.poolSize = POOL_SIZE
        threadPoolTaskScheduler.setThreadNamePrefix("bcd-pool-")
        // initialize() creates the underlying executor, so it has to run before the scheduler is
        // handed to the registrar.
        threadPoolTaskScheduler.initialize()
        taskRegistrar.setTaskScheduler(threadPoolTaskScheduler)
    }

    @PostConstruct
    fun init() {
        logger.info { "Scheduling config is construct" }
    }
}
