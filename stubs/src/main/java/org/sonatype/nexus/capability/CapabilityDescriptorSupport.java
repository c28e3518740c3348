/* Stand-in for the host's (Nexus) capability descriptor base class: type, name, form fields (mandatory ones are
   checked by the registry), unique properties, and the about text from a Velocity template next to the class. */
package org.sonatype.nexus.capability;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.sonatype.nexus.formfields.FormField;

import com.google.common.io.Resources;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import static com.google.common.base.Preconditions.checkArgument;
import static java.nio.charset.StandardCharsets.UTF_8;

public abstract class CapabilityDescriptorSupport<C>
{
  private static final VelocityEngine velocity = new VelocityEngine();

  static {
    velocity.init();
  }

  public abstract CapabilityType type();

  public abstract String name();

  public abstract List<FormField> formFields();

  /**
   * Null: no typed configuration of its own (the registry validates the capability's createConfig result).
   */
  protected C createConfig(final Map<String, String> properties) {
    return null;
  }

  /**
   * Properties whose values no two capabilities of this type may share.
   */
  protected Set<String> uniqueProperties() {
    return Set.of();
  }

  protected abstract String renderAbout() throws Exception;

  protected String render(final String template) {
    return render(getClass(), template, Map.of());
  }

  static String render(final Class<?> owner, final String template, final Map<String, Object> model) {
    URL url = owner.getResource(template);
    checkArgument(url != null, "No template %s next to %s", template, owner.getName());
    StringWriter out = new StringWriter();
    try {
      velocity.evaluate(new VelocityContext(new HashMap<>(model)), out, template, Resources.toString(url, UTF_8));
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return out.toString();
  }
}
