/* Stand-in for the host's (Nexus) nested attributes map: a view on a Map<String, Object> whose map values are
 * child maps of their own. */
package org.sonatype.nexus.common.collect;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkState;

public class NestedAttributesMap
{
  private final String key;

  private final Map<String, Object> backing;

  public NestedAttributesMap(final String key, final Map<String, Object> backing) {
    this.key = key;
    this.backing = backing;
  }

  public Map<String, Object> backing() {
    return backing;
  }

  /**
   * The child map under the key, created (and stored) if missing.
   */
  @SuppressWarnings("unchecked")
  public NestedAttributesMap child(final String name) {
    Object value = backing.computeIfAbsent(name, k -> new HashMap<String, Object>());
    checkState(value instanceof Map, "%s.%s is not a map", key, name);
    return new NestedAttributesMap(key + "." + name, (Map<String, Object>) value);
  }

  @Nullable
  public Object get(final String name) {
    return backing.get(name);
  }

  @Nullable
  public <T> T get(final String name, final Class<T> type) {
    return type.cast(backing.get(name));
  }

  public <T> T require(final String name, final Class<T> type) {
    T value = get(name, type);
    checkState(value != null, "Missing %s.%s", key, name);
    return value;
  }

  /**
   * A null value removes the key.
   */
  @Nullable
  public Object set(final String name, @Nullable final Object value) {
    return value == null ? backing.remove(name) : backing.put(name, value);
  }

  @Nullable
  public Object remove(final String name) {
    return backing.remove(name);
  }

  public void clear() {
    backing.clear();
  }

  @Override
  public String toString() {
    return key + backing;
  }
}
