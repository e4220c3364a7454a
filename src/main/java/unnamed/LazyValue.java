package unnamed;

import kotlin.Lazy;

public final class LazyValue {
    public final Lazy lazy;

    public LazyValue(Lazy lazy) {
        this.lazy = lazy;
    }

    // Calls the provider on first use only.
    public final Object getValue() {
        return this.lazy.getValue();
    }
}
