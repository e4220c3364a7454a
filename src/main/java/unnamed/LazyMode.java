package unnamed;

// NONE: no synchronization, for a value read on one thread.
public enum LazyMode {
    NONE
}
