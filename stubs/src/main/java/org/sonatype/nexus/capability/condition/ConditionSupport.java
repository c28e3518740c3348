/* Stand-in for the host's (Nexus) condition base class: keeps the satisfied state and posts
   ConditionEvent.Satisfied/Unsatisfied through the EventManager when it changes; bind/release call
   doBind/doRelease (by default nothing) once. */
package org.sonatype.nexus.capability.condition;

import java.util.concurrent.atomic.AtomicBoolean;

import org.sonatype.nexus.capability.Condition;
import org.sonatype.nexus.capability.ConditionEvent;
import org.sonatype.nexus.common.event.EventManager;

public abstract class ConditionSupport
    implements Condition
{
  private final EventManager eventManager;

  private final AtomicBoolean satisfied = new AtomicBoolean();

  private final AtomicBoolean bound = new AtomicBoolean();

  protected ConditionSupport(final EventManager eventManager) {
    this.eventManager = eventManager;
  }

  public EventManager getEventManager() {
    return eventManager;
  }

  @Override
  public boolean isSatisfied() {
    return satisfied.get();
  }

  @Override
  public Condition bind() {
    if (bound.compareAndSet(false, true)) {
      doBind();
    }
    return this;
  }

  @Override
  public Condition release() {
    if (bound.compareAndSet(true, false)) {
      doRelease();
    }
    return this;
  }

  protected void doBind() {
  }

  protected void doRelease() {
  }

  protected void setSatisfied(final boolean satisfied) {
    if (this.satisfied.compareAndSet(!satisfied, satisfied)) {
      eventManager.post(satisfied ? new ConditionEvent.Satisfied(this) : new ConditionEvent.Unsatisfied(this));
    }
  }
}
