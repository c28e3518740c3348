/* Stand-in for the host's (Nexus) event manager: delivers posted events to the @Subscribe methods of the
 * registered objects. */
package org.sonatype.nexus.common.event;

public interface EventManager
{
  void register(Object handler);

  /**
   * Throws IllegalArgumentException if the handler is not registered.
   */
  void unregister(Object handler);

  void post(Object event);
}
