/*
 * Wraps a header map so that names are matched regardless of case, while the wrapped map keeps
 * each name as it was given. A side index maps each lower-cased name to its stored spelling. It is
 * built from the initial keys and kept in step by put, remove, clear and by removal through key or
 * entry iterators. Lookups try the exact key first and fall back to the index. When constructed
 * with unmodifiable=true, put, putAll, remove, clear and iterator remove throw
 * UnsupportedOperationException. The key, value and entry views are created lazily and delegate
 * back to the map's own methods.
 */
package org.apache.tomcat.websocket;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jeus.util.StringUtil;

public class CaseInsensitiveHeaderNameMap implements Map<String, List<String>> {

    private final Map<String, List<String>> headers;
    private final boolean unmodifiable;
    /**
     * For a stored key "Content-Type" this holds "content-type" -> "Content-Type". If the initial
     * map has two keys that differ only by case, the one iterated last wins.
     */
    private final Map<String, String> lowerCaseNameToRealNames;

    /**
     * These fields cache the lazily created views. Threads racing on first use may each create
     * one, but the views hold no state of their own, so any instance works.
     */
    private volatile InternalKeySet internalKeySet;
    private volatile InternalValues internalValues;
    private volatile InternalEntrySet internalEntrySet;

    public CaseInsensitiveHeaderNameMap(Map<String, List<String>> headers, boolean unmodifiable) {
        this.headers = headers;
        this.unmodifiable = unmodifiable;

        Map<String, String> lowerCaseNameToRealNames = new HashMap<String, String>();
        for (String header : headers.keySet()) {
            lowerCaseNameToRealNames.put(StringUtil.toLowerCase(header), header);
        }
        this.lowerCaseNameToRealNames = lowerCaseNameToRealNames;
    }

    // ------------------------------------------------- java.util.Map methods

    @Override
    public int size() {
        return headers.size();
    }

    @Override
    public boolean isEmpty() {
        return headers.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        // Fast path: the exact spelling is present in the wrapped map.
        if (headers.containsKey(key)) {
            return true;
        }

        // Slow path - handle potential key that is not lower case.
        String lowerCaseKey = StringUtil.toLowerCase(key.toString());
        // Example: with "Content-Type" stored, containsKey("CONTENT-TYPE") misses the exact check,
        // lower-cases to "content-type" and finds it in the index. The key is converted with
        // toString, so it must be non-null.
        return lowerCaseNameToRealNames.containsKey(lowerCaseKey);
    }

    @Override
    public boolean containsValue(Object value) {
        return headers.containsValue(value);
    }

    @Override
    public List<String> get(Object key) {
        List<String> values = headers.get(key);
        if (values == null) {
            // Slow path - need to handle non-lower case key
            String lowerCaseKey = StringUtil.toLowerCase((String) key);
            // Example: with "Accept" stored, get("ACCEPT") misses, the index gives "Accept", and
            // that key's list is returned. A non-String key fails the cast above.
            String realKey = lowerCaseNameToRealNames.get(lowerCaseKey);
            if (realKey != null) {
                values = headers.get(realKey);
            }
        }
        return values;
    }

    @Override
    public List<String> put(String key, List<String> value) {
        if (unmodifiable) {
            throw new UnsupportedOperationException();
        }
        List<String> prev = headers.put(key, value);
        // The index changes only when the exact key was new. Replacing the value of an existing
        // key leaves the index as it is. Putting "FOO" after "Foo" adds a second entry, and the
        // index then points at "FOO".
        if (prev == null) {
            String lowerCaseKey = StringUtil.toLowerCase(key);
            lowerCaseNameToRealNames.put(lowerCaseKey, key);
        }
        return prev;
    }

    @Override
    public List<String> remove(Object key) {
        if (unmodifiable) {
            throw new UnsupportedOperationException();
        }
        List<String> removed = headers.remove(key);
        if (removed == null) {
            // Slow path - need to handle non-lower case key
            String lowerCaseKey = StringUtil.toLowerCase((String) key);
            // The index entry is dropped here on the slow path and below after an exact-match
            // removal.
            String realKey = lowerCaseNameToRealNames.remove(lowerCaseKey);
            // Example: with "Content-Type" stored, remove("content-type") misses the exact
            // removal. The index then yields "Content-Type", and that entry is removed from the
            // wrapped map.
            if (realKey != null) {
                removed = headers.remove(realKey);
            }
        } else {
            lowerCaseNameToRealNames.remove(StringUtil.toLowerCase((String) key));
        }
        return removed;
    }

    @Override
    public void putAll(Map<? extends String, ? extends List<String>> m) {
        if (unmodifiable) {
            throw new UnsupportedOperationException();
        }
        for (Entry<? extends String, ? extends List<String>> entry : m.entrySet()) {
            // Goes through put so that the index is kept up to date for each added name.
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void clear() {
        if (unmodifiable) {
            throw new UnsupportedOperationException();
        }
        // Clears both maps together so that no index entry points at a missing header.
        lowerCaseNameToRealNames.clear();
        headers.clear();
    }

    @Override
    public Set<String> keySet() {
        // Reads the volatile field once into a local, so the check and the return use the same
        // instance.
        InternalKeySet internalKeySet = this.internalKeySet;
        if (internalKeySet == null) {
            internalKeySet = new InternalKeySet();
            this.internalKeySet = internalKeySet;
        }
        return internalKeySet;
    }

    @Override
    public Collection<List<String>> values() {
        InternalValues internalValues = this.internalValues;
        if (internalValues == null) {
            internalValues = new InternalValues();
            this.internalValues = internalValues;
        }
        return internalValues;
    }

    @Override
    public Set<Entry<String, List<String>>> entrySet() {
        InternalEntrySet internalEntrySet = this.internalEntrySet;
        if (internalEntrySet == null) {
            internalEntrySet = new InternalEntrySet();
            this.internalEntrySet = internalEntrySet;
        }
        return internalEntrySet;
    }

    /**
     * Expects a name that is already lower case; it consults only the index and never the wrapped
     * map.
     */
    boolean hasLowerCaseHeaderName(String lowerCaseName) {
        return lowerCaseNameToRealNames.containsKey(lowerCaseName);
    }

    /**
     * Key view: contains and remove use the case-insensitive map methods, and iteration yields the
     * stored spellings.
     */
    private final class InternalKeySet extends AbstractSet<String> {

        @Override
        public Iterator<String> iterator() {
            return new InternalIterator(headers.keySet().iterator(), true);
        }

        @Override
        public int size() {
            return CaseInsensitiveHeaderNameMap.this.size();
        }

        @Override
        public boolean contains(Object o) {
            return CaseInsensitiveHeaderNameMap.this.containsKey(o);
        }

        @Override
        public boolean remove(Object o) {
            return CaseInsensitiveHeaderNameMap.this.remove(o) != null;
        }

        @Override
        public void clear() {
            CaseInsensitiveHeaderNameMap.this.clear();
        }
    }

    /**
     * One raw iterator shared by the three views. For key and entry iteration it remembers the
     * last element returned, so remove() can drop the matching index entry.
     */
    private final class InternalIterator implements Iterator {

        private final Iterator realIterator;
        private final boolean isKeyIterator;

        private Object currentKey;

        private InternalIterator(Iterator realIterator, boolean isKeyIterator) {

            this.realIterator = realIterator;
            this.isKeyIterator = isKeyIterator;
        }

        @Override
        public boolean hasNext() {
            return realIterator.hasNext();
        }

        @Override
        public Object next() {
            Object next = realIterator.next();
            if (isKeyIterator) {
                currentKey = next;
            }
            return next;
        }

        @Override
        public void remove() {
            if (unmodifiable) {
                throw new UnsupportedOperationException();
            }
            realIterator.remove();
            // The values iterator is created with false, so its remove() only touches the wrapped
            // map.
            if (isKeyIterator) {
                // Explicit cleanup required since the map is used to track
                // non-lower case headers
                if (currentKey instanceof String) {
                    String lowerCaseKey = StringUtil.toLowerCase((String) currentKey);
                    lowerCaseNameToRealNames.remove(lowerCaseKey);
                }
                // Iterating over entries
                else {
                    // The entry-set iterator returns Map.Entry objects, so the name is taken from
                    // the entry.
                    @SuppressWarnings("unchecked")
                    Map.Entry<String, List<String>> entry = (Map.Entry<String, List<String>>) currentKey;
                    String lowerCaseKey = StringUtil.toLowerCase(entry.getKey());
                    lowerCaseNameToRealNames.remove(lowerCaseKey);
                }
            }
        }
    }

    private final class InternalValues extends AbstractCollection<List<String>> {

        @Override
        public Iterator<List<String>> iterator() {
            return new InternalIterator(headers.values().iterator(), false);
        }

        @Override
        public int size() {
            return CaseInsensitiveHeaderNameMap.this.size();
        }

        @Override
        public boolean contains(Object o) {
            return CaseInsensitiveHeaderNameMap.this.containsValue(o);
        }

        @Override
        public void clear() {
            CaseInsensitiveHeaderNameMap.this.clear();
        }
    }

    private final class InternalEntrySet extends AbstractSet<Entry<String, List<String>>> {

        @Override
        public Iterator<Entry<String, List<String>>> iterator() {
            return new InternalIterator(headers.entrySet().iterator(), true);
        }

        @Override
        public boolean contains(Object o) {
            if (!(o instanceof Map.Entry)) {
                return false;
            }
            @SuppressWarnings("unchecked")
            Map.Entry<String, List<String>> e = (Map.Entry<String, List<String>>) o;
            // Looks the key up case-insensitively, then requires an equal value; an absent key
            // gives false.
            Object candidate = CaseInsensitiveHeaderNameMap.this.get(e.getKey());
            return candidate != null && candidate.equals(e.getValue());
        }

        @Override
        public boolean remove(Object o) {
            if (!(o instanceof Map.Entry)) {
                return false;
            }
            @SuppressWarnings("unchecked")
            Map.Entry<String, List<String>> e = (Map.Entry<String, List<String>>) o;
            // Removes only when the value matches as well, so an entry with a different value
            // leaves the mapping in place.
            if (!contains(e)) {
                return false;
            }
            return CaseInsensitiveHeaderNameMap.this.remove(e.getKey()) != null;
        }

        @Override
        public int size() {
            return CaseInsensitiveHeaderNameMap.this.size();
        }

        @Override
        public void clear() {
            CaseInsensitiveHeaderNameMap.this.clear();
        }
    }
}
