/* Stand-in for the host's (Nexus) conditions on the host itself: active() is satisfied while the host is started
   (this managed component's start/stop). */
package org.sonatype.nexus.capability.condition;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.capability.Condition;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;

@Named
@Singleton
@ManagedLifecycle(phase = ManagedLifecycle.Phase.SERVICES)
public class NexusConditions
    extends StateGuardLifecycleSupport
{
  private final ConditionSupport active;

  @Inject
  public NexusConditions(final EventManager eventManager) {
    active = new ConditionSupport(eventManager)
    {
      @Override
      public String toString() {
        return "the host is active";
      }
    };
  }

  public Condition active() {
    return active;
  }

  @Override
  protected void doStart() {
    active.setSatisfied(true);
  }

  @Override
  protected void doStop() {
    active.setSatisfied(false);
  }
}
