// Stands in for androidx.arch.core.internal.SafeIterableMap: iteratorWithAdditions() iterates its
// entries.
package androidx.arch.core.internal;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * No entries can ever be added, so iteratorWithAdditions always yields nothing; the library's map
 * also has putIfAbsent and remove.
 */
public class SafeIterableMap {
    private final LinkedHashMap<Object, Object> map = new LinkedHashMap<>();

    public IteratorWithAdditions iteratorWithAdditions() {
        return new IteratorWithAdditions(map.entrySet().iterator());
    }

    public static class IteratorWithAdditions implements Iterator<Map.Entry<Object, Object>> {
        private final Iterator<Map.Entry<Object, Object>> entries;

        IteratorWithAdditions(Iterator<Map.Entry<Object, Object>> entries) {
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
