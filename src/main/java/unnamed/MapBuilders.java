package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapBuilders {
    // Keeps the pairs' order.
    public static Map mapOf(ValuePair... pairs) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (ValuePair pair : pairs) {
            map.put(pair.getFirst(), pair.getSecond());
        }
        return map;
    }
}
