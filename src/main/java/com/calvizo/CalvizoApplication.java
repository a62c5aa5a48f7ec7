/*
 * Starts the Spring Boot back end with async execution, Feign clients and the MyBatis mapper scan
 * enabled. It also defines the shared task executor, which carries each submitter's tenant onto
 * the worker thread.
 */
package com.calvizo;

import com.calvizo.common.context.TenantContextHolder;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableAsync;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Start of the RPA control centre's back end.
 */
@SpringBootApplication
@EnableAsync
@EnableFeignClients(basePackages = "com.calvizo.feign")
@MapperScan(basePackages = "com.calvizo.**.mapper")
public class CalvizoApplication {

    public static void main(String[] args) {
        SpringApplication.run(CalvizoApplication.class, args);
    }

    /**
     * The worker pool of the @Async methods and the background tasks; each task runs in the tenant of its caller.
     */
    @Bean(name = "simpleTaskExecutor", destroyMethod = "shutdown")
    public ExecutorService simpleTaskExecutor() {
        // The pool has a fixed size because the core and maximum sizes are equal, and its queue is
        // unbounded, so extra tasks wait instead of spawning threads; for example, 4 cores give 8
        // threads.
        int threads = Runtime.getRuntime().availableProcessors() * 2;
        return new ThreadPoolExecutor(threads, threads, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>()) {
            @Override
            public void execute(Runnable command) {
                // The tenant is read on the submitting thread before the hand-off, because the
                // task itself runs later on a pool thread that cannot see the caller's context.
                String tenantId = TenantContextHolder.getTenantId();
                super.execute(() -> {
                    TenantContextHolder.setTenantId(tenantId);
                    try {
                        command.run();
                    } finally {
                        // Clearing in finally, even when the task throws, stops a reused pool
                        // thread from running its next task under this task's tenant.
                        TenantContextHolder.clear();
                    }
                });
            }
        };
    }
}
