/* Stand-in for the host's (Nexus) capability base class: holds the typed configuration and context the registry
   gives it; the registry calls the on* lifecycle methods and reads the conditions; render() fills a Velocity
   template shipped next to the capability class. */
package org.sonatype.nexus.capability;

import java.util.Map;

import org.sonatype.nexus.capability.condition.Conditions;
import org.sonatype.nexus.common.template.TemplateParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CapabilitySupport<C>
{
  protected final Logger log = LoggerFactory.getLogger(getClass());

  private CapabilityContext context;

  private Conditions conditions;

  volatile C config;

  void init(final CapabilityContext context, final Conditions conditions) {
    this.context = context;
    this.conditions = conditions;
  }

  protected abstract C createConfig(Map<String, String> properties) throws Exception;

  protected void onCreate(final C config) throws Exception {
  }

  protected void onUpdate(final C config) throws Exception {
  }

  protected void onRemove(final C config) throws Exception {
  }

  protected void onActivate(final C config) throws Exception {
  }

  protected void onPassivate(final C config) throws Exception {
  }

  /**
   * Null: active whenever enabled.
   */
  public Condition activationCondition() {
    return null;
  }

  /**
   * Null: always valid; otherwise the registry removes the capability when this becomes unsatisfied.
   */
  public Condition validityCondition() {
    return null;
  }

  protected String renderDescription() throws Exception {
    return null;
  }

  protected String renderStatus() throws Exception {
    return null;
  }

  protected String render(final String template, final TemplateParameters model) {
    return CapabilityDescriptorSupport.render(getClass(), template, model.get());
  }

  protected String renderFailure(final Exception e) {
    return "Failed: " + e.getClass().getSimpleName() + ": " + e.getMessage();
  }

  protected CapabilityContext context() {
    return context;
  }

  protected Conditions conditions() {
    return conditions;
  }

  protected boolean isConfigured() {
    return config != null;
  }

  public C getConfig() {
    return config;
  }
}
