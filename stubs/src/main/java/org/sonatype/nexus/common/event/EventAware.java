/* Stand-in for the host's (Nexus) marker of components the host registers with the EventManager. */
package org.sonatype.nexus.common.event;

public interface EventAware
{
}
