/* Stand-in for the host's (Nexus) capability conditions: capabilityOfTypeActive is satisfied while a capability of
   the type is active in the registry (re-checked, while bound, on the registry's Changed events). */
package org.sonatype.nexus.capability.condition;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.capability.CapabilityType;
import org.sonatype.nexus.capability.Condition;
import org.sonatype.nexus.common.event.EventManager;

import com.google.common.eventbus.Subscribe;

import static org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder.capabilities;

@Named
@Singleton
public class CapabilityConditions
{
  private final EventManager eventManager;

  private final CapabilityRegistry registry;

  @Inject
  public CapabilityConditions(final EventManager eventManager, final CapabilityRegistry registry) {
    this.eventManager = eventManager;
    this.registry = registry;
  }

  /**
   * Only this condition is offered in this stub, unlike the host's class, which also builds
   * others, such as capabilityOfTypeExists.
   */
  public Condition capabilityOfTypeActive(final CapabilityType type) {
    return new ConditionSupport(eventManager)
    {
      @Override
      protected void doBind() {
        getEventManager().register(this);
        check();
      }

      @Override
      protected void doRelease() {
        getEventManager().unregister(this);
      }

      @Subscribe
      public void on(final CapabilityRegistry.Changed event) {
        check();
      }

      private void check() {
        setSatisfied(registry.get(capabilities().withType(type)).stream()
            .anyMatch(reference -> reference.context().isActive()));
      }

      @Override
      public String toString() {
        return "a " + type + " capability is active";
      }
    };
  }
}
