package unnamed;

import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

public final class LazyValues {
    public static LazyValue lazy(LazyMode mode, NoArgFunction provider) {
        return new LazyValue(LazyKt.lazy(LazyThreadSafetyMode.valueOf(mode.name()), provider));
    }
}
