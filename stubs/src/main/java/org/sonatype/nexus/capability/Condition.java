/* Stand-in for the host's (Nexus) capability condition: a state that is satisfied or not; while bound it
   posts ConditionEvent.Satisfied/Unsatisfied through the EventManager when that state changes. */
package org.sonatype.nexus.capability;

public interface Condition
{
  boolean isSatisfied();

  Condition bind();

  Condition release();
}
