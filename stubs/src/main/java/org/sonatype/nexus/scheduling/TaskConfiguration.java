/* Stand-in for the host's (Nexus) task configuration: the type id of a task and its settings as strings. */
package org.sonatype.nexus.scheduling;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class TaskConfiguration
{
  private final String typeId;

  private final Map<String, String> values = new HashMap<>();

  TaskConfiguration(final String typeId) {
    this.typeId = typeId;
  }

  public String getTypeId() {
    return typeId;
  }

  /**
   * A null value removes the key.
   */
  public void setString(final String key, @Nullable final String value) {
    if (value == null) {
      values.remove(key);
    }
    else {
      values.put(key, value);
    }
  }

  @Nullable
  public String getString(final String key) {
    return values.get(key);
  }

  @Override
  public String toString() {
    return typeId + values;
  }
}
