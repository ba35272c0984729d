/*
 * Caches compiled regex Patterns by their source string and evicts the least recently used entry
 * once more than maxSize are held.
 */
package app.text.regex;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class PatternCache {
  private LruCache<String, Pattern> cache;

  public PatternCache(int maxSize) {
    cache = new LruCache<>(maxSize);
  }

  public Pattern getPattern(String regex) {
    Pattern pattern = cache.get(regex);
    // The lookup and the insert are separate locked calls, so two threads missing at once may each
    // compile the pattern; the later put replaces the earlier one.
    if (pattern == null) {
      pattern = Pattern.compile(regex);
      cache.put(regex, pattern);
    }
    return pattern;
  }

  private static class LruCache<K, V> {
    private LinkedHashMap<K, V> map;
    private int maxSize;

    public LruCache(int maxSize) {
      this.maxSize = maxSize;
      // Access order plus removeEldestEntry give LRU eviction. The initial capacity of
      // maxSize*4/3+1 (100 gives 134) keeps the map from resizing before maxSize entries at a 0.75
      // load factor.
      this.map = new LinkedHashMap<K, V>(maxSize * 4 / 3 + 1, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
          return size() > LruCache.this.maxSize;
        }
      };
    }

    public synchronized V get(K key) {
      return map.get(key);
    }

    public synchronized void put(K key, V value) {
      map.put(key, value);
    }
  }
}
