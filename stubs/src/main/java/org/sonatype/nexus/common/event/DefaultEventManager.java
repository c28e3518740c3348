/* Stand-in for the host's (Nexus) event manager implementation: a Guava event bus, which delivers each event
 * synchronously on the posting thread. */
package org.sonatype.nexus.common.event;

import javax.inject.Named;
import javax.inject.Singleton;

import com.google.common.eventbus.EventBus;

@Named
@Singleton
public class DefaultEventManager
    implements EventManager
{
  private final EventBus eventBus = new EventBus("nexus");

  @Override
  public void register(final Object handler) {
    eventBus.register(handler);
  }

  @Override
  public void unregister(final Object handler) {
    eventBus.unregister(handler);
  }

  @Override
  public void post(final Object event) {
    eventBus.post(event);
  }
}
