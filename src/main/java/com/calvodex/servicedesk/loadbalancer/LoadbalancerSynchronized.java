/*
 * Acts as a process-wide lock for use in try-with-resources: the constructor blocks until the lock
 * is free, and close releases it. The lock is reentrant, so the same thread may nest blocks.
 */
package com.calvodex.servicedesk.loadbalancer;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The lock shared by the servers behind the load balancer, held from construction to
 * {@link #close()}. This program runs as one server, so it is a lock of this process.
 */
public class LoadbalancerSynchronized implements AutoCloseable {

    private static final ReentrantLock LOCK = new ReentrantLock();

    public LoadbalancerSynchronized() {
        LOCK.lock();
    }

    @Override
    public void close() {
        // Only the thread that created the instance may close it, since a ReentrantLock must be
        // released by its owner.
        LOCK.unlock();
    }
}
