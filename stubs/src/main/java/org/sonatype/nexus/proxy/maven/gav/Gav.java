/* Stand-in for the host's (Nexus 2) maven coordinates: groupId, artifactId and version. */
package org.sonatype.nexus.proxy.maven.gav;

public record Gav(String groupId, String artifactId, String version)
{
  public String getGroupId() {
    return groupId;
  }

  public String getArtifactId() {
    return artifactId;
  }

  public String getVersion() {
    return version;
  }
}
