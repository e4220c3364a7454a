/*
 * Supplies the current wall-clock time in epoch milliseconds as a zero-argument function;
 * AppLogger uses it as its clock when the constructor mask selects the default.
 */
package unnamed;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class SystemClock extends FunctionReferenceImpl implements Function0 {

    public static final SystemClock INSTANCE = new SystemClock();

    public SystemClock() {
        super(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);
    }

    @Override
    public final Long invoke() {
        return System.currentTimeMillis();
    }
}
