package unnamed;

// The type of the last parameter of the constructors that take a defaults mask; always passed as null.
public final class DefaultsMarker {
    private DefaultsMarker() {
    }
}
