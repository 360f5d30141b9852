package android.arch.lifecycle;

/**
 * Something that exposes a lifecycle.
 */
public interface c_2 {
    /**
     * Returns the lifecycle of this owner.
     */
    Lifecycle getLifecycle();
}
