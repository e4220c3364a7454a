package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ListUtils {
    public static List emptyList() {
        return CollectionsKt.emptyList();
    }
}
