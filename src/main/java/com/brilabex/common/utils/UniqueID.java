package com.brilabex.common.utils;

import java.util.concurrent.atomic.AtomicInteger;

public final class UniqueID {
    private static final AtomicInteger COUNTER = new AtomicInteger(0);

    private UniqueID() {
    }

    public static int globalCounter() {
        // incrementAndGet returns the new value, so the first caller gets 1 and no two callers get
        // the same value until the int wraps past Integer.MAX_VALUE.
        return COUNTER.incrementAndGet();
    }
}
