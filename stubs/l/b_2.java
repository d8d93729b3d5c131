// Stands in for the shrunk androidx SafeIterableMap: b() iterates its entries with a d_2.
package l;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class b_2 {
    private final LinkedHashMap<Object, Object> map = new LinkedHashMap<>();

    public d_2 b() {
        return new d_2(map.entrySet().iterator());
    }

    public static class d_2 implements Iterator<Map.Entry<Object, Object>> {
        private final Iterator<Map.Entry<Object, Object>> entries;

        d_2(Iterator<Map.Entry<Object, Object>> entries) {
            this.entries = entries;
        }

        @Override
        public boolean hasNext() {
            return entries.hasNext();
        }

        @Override
        public Map.Entry<Object, Object> next() {
            return entries.next();
        }
    }
}
