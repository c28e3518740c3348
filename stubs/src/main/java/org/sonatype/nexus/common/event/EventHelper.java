/* Stand-in for the host's (Nexus) event helper. This host is a single node: no event is ever replicated from
 * another node. */
package org.sonatype.nexus.common.event;

public final class EventHelper
{
  private EventHelper() {
  }

  public static boolean isReplicating() {
    return false;
  }
}
