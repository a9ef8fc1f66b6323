package com.renriza.mobilesdk;

/**
 * Base of the manager listener interfaces; a listener is stored in a {@link PendingRequest}.
 */
interface BaseListener extends Marker {
}
