/*
 * Keeps a HashMap from each key to its list node alongside the inherited linked list, so lookups
 * skip the list walk while iteration still follows insertion order.
 */
package app.collections;

import java.util.HashMap;
import java.util.Map;

public class IterableHashMap<K, V> extends LinkedIterableMap<K, V> {

    private HashMap<K, Node<K, V>> map = new HashMap<>();

    @Override
    protected Node<K, V> find(K k) {
        return map.get(k);
    }

    public boolean contains(K k) {
        return map.containsKey(k);
    }

    @Override
    public V putIfAbsent(K k, V v) {
        Node<K, V> it = find(k);
        if (it != null) {
            return it.value;
        }
        map.put(k, addNode(k, v));
        return null;
    }

    @Override
    public V remove(K k) {
        V removed = super.remove(k);
        // This runs after super.remove because that call finds the node through find, which reads
        // this map.
        map.remove(k);
        return removed;
    }

    // entry added just before the given key
    public Map.Entry<K, V> getEntry(K k) {
        if (contains(k)) {
            return map.get(k).prev;
        }
        return null;
    }
}
