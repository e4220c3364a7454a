package unnamed;

public final class Pairs {
    public static ValuePair pairOf(Object first, Object second) {
        return new ValuePair(first, second);
    }
}
