/* Stand-in for the host's (Nexus) condition factories a capability gets from conditions(): logical().and(...),
   satisfied while all its conditions are (they are bound with it). */
package org.sonatype.nexus.capability.condition;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.sonatype.nexus.capability.Condition;
import org.sonatype.nexus.capability.ConditionEvent;
import org.sonatype.nexus.common.event.EventManager;

import com.google.common.eventbus.Subscribe;

public class Conditions
{
  private final EventManager eventManager;

  public Conditions(final EventManager eventManager) {
    this.eventManager = eventManager;
  }

  /**
   * Only logical() is offered in this stub, unlike the host's Conditions, which also hands out
   * other factories, such as capability and host conditions.
   */
  public Logical logical() {
    return new Logical();
  }

  /**
   * Only and is built here, unlike the host's logical conditions, which also build or and not.
   */
  public class Logical
  {
    public Condition and(final Condition... conditions) {
      return new And(eventManager, Arrays.asList(conditions));
    }
  }

  private static class And
      extends ConditionSupport
  {
    private final List<Condition> conditions;

    And(final EventManager eventManager, final List<Condition> conditions) {
      super(eventManager);
      this.conditions = conditions;
    }

    @Override
    protected void doBind() {
      conditions.forEach(Condition::bind);
      getEventManager().register(this);
      check();
    }

    @Override
    protected void doRelease() {
      getEventManager().unregister(this);
      conditions.forEach(Condition::release);
    }

    @Subscribe
    public void on(final ConditionEvent event) {
      if (conditions.contains(event.getCondition())) {
        check();
      }
    }

    private void check() {
      setSatisfied(conditions.stream().allMatch(Condition::isSatisfied));
    }

    @Override
    public String toString() {
      return conditions.stream().map(String::valueOf).collect(Collectors.joining(" AND "));
    }
  }
}
