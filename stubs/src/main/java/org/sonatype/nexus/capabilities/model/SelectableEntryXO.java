/* Stand-in for the host's (Nexus) SelectableEntryXO: an id/name entry of a selection list (JSON bean). */
package org.sonatype.nexus.capabilities.model;

public class SelectableEntryXO
{
  private String id;

  private String name;

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public SelectableEntryXO withId(final String id) {
    this.id = id;
    return this;
  }

  public SelectableEntryXO withName(final String name) {
    this.name = name;
    return this;
  }
}
