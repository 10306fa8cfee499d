package com.brarifen.fort;

import android.content.Context;

/**
 * App-wide default values.
 */
public class C {

    /**
     * Used when no server polling interval has been configured. 15 minutes is the shortest
     * interval WorkManager allows for periodic work.
     */
    private static final int SERVER_POOLING_DEFAULT_INTERVAL_MINUTES = 15;

    public static int serverPoolingDefaultIntervalMinutes(Context context) {
        return SERVER_POOLING_DEFAULT_INTERVAL_MINUTES;
    }

    private C() {}
}
