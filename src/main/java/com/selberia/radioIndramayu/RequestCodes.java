package com.selberia.radioIndramayu;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes for PendingIntents.
 */
public final class RequestCodes {
    private static final AtomicInteger counter = new AtomicInteger(100);

    private RequestCodes() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
