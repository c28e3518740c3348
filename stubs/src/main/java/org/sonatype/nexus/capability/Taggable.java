/* Stand-in for the host's (Nexus) Taggable: a capability descriptor that carries tags. */
package org.sonatype.nexus.capability;

import java.util.Set;

public interface Taggable
{
  Set<Tag> getTags();
}
