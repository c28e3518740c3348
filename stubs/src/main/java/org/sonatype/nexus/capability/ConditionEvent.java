/* Stand-in for the host's (Nexus) condition events, posted when a condition becomes satisfied or unsatisfied. */
package org.sonatype.nexus.capability;

public abstract class ConditionEvent
{
  private final Condition condition;

  ConditionEvent(final Condition condition) {
    this.condition = condition;
  }

  public Condition getCondition() {
    return condition;
  }

  public static class Satisfied
      extends ConditionEvent
  {
    public Satisfied(final Condition condition) {
      super(condition);
    }
  }

  public static class Unsatisfied
      extends ConditionEvent
  {
    public Unsatisfied(final Condition condition) {
      super(condition);
    }
  }
}
