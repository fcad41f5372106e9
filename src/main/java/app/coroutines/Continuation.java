package app.coroutines;

import kotlin.coroutines.CoroutineContext;

/**
 * Interface representing a continuation after a suspension point.
 */
public interface Continuation<T> {
    /**
     * Context of the coroutine that corresponds to this continuation.
     */
    public CoroutineContext getContext();

    /**
     * Resumes the corresponding coroutine with the given result.
     */
    public void resumeWith(Object result);
}
