package com.renriza.mobilesdk;

/**
 * Base of the managers that hand out request ids with {@link #generateId()}.
 */
abstract class BaseManager extends PendingRequestStore {
}
