package unnamed;

import kotlin.collections.CollectionsKt;

public final class CollectionSizes {
    // A collection's size, else the given default.
    public static int sizeOrDefault(Iterable iterable, int size) {
        return CollectionsKt.collectionSizeOrDefault(iterable, size);
    }
}
