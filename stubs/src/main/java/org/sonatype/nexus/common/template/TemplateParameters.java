/* Stand-in for the host's (Nexus) template parameters: the model handed to a template. */
package org.sonatype.nexus.common.template;

import java.util.HashMap;
import java.util.Map;

public class TemplateParameters
{
  private final Map<String, Object> parameters = new HashMap<>();

  public TemplateParameters set(final String key, final Object value) {
    parameters.put(key, value);
    return this;
  }

  public Map<String, Object> get() {
    return parameters;
  }
}
