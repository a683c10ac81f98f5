/*
 * Shares one cached thread pool as a Spring bean; the pool reuses idle threads and creates new
 * ones when none are free.
 */
package br.com.pelretra.adapter.nats;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.stereotype.Component;

/**
 * Guarda o pool de threads onde as ordens de cada OLT rodam em paralelo.
 */
@Component
public class NatsClient {

    private final ExecutorService executorPool = Executors.newCachedThreadPool();

    public ExecutorService getExecutorPool() {
        return executorPool;
    }
}
