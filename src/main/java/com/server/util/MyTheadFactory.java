/*
 * Names each new thread with the given prefix and a counter kept per factory that starts at 1, so
 * threads are numbered in the order they are created.
 */
package com.server.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 按名称命名线程的线程工厂，如 DbSync-1
 */
public class MyTheadFactory implements ThreadFactory {
    private final String name;
    private final AtomicInteger count = new AtomicInteger(0);

    public MyTheadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, name + "-" + count.incrementAndGet());
    }
}
