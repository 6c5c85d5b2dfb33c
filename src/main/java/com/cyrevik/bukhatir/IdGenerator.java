/*
 * Each call returns the next int counting from 1, atomically across threads.
 */
package com.cyrevik.bukhatir;

import java.util.concurrent.atomic.AtomicInteger;

final class IdGenerator {
    private static final AtomicInteger counter = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int next() {
        return counter.getAndIncrement();
    }
}
