package unnamed;

public final class SystemClock extends FunctionReferenceBase implements NoArgFunction {

    public static final SystemClock INSTANCE = new SystemClock();

    public SystemClock() {
        // Wraps System.currentTimeMillis as a function returning Long milliseconds.
        super(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);
    }

    @Override
    public final Long invoke() {
        return System.currentTimeMillis();
    }
}
