/* Stand-in for the host's (Nexus) plug-in identity: a plug-in names itself by its Maven coordinates. */
package org.sonatype.nexus.plugin;

public abstract class PluginIdentity
{
  private final String id;

  protected PluginIdentity(final String groupId, final String artifactId) {
    this.id = groupId + ":" + artifactId;
  }

  @Override
  public String toString() {
    return id;
  }
}
