/* Stand-in for the host's (Nexus) capability tag (key/value shown with a capability type). */
package org.sonatype.nexus.capability;

import java.util.Set;

public record Tag(String key, String value)
{
  public static Tag categoryTag(final String category) {
    return new Tag("Category", category);
  }

  public static Set<Tag> tags(final Tag... tags) {
    return Set.of(tags);
  }
}
