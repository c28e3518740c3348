/* Stand-in for the host's (Nexus) maven path: a path in a maven2 repository and, for an artifact's file, its coordinates. */
package org.sonatype.nexus.repository.maven;

import javax.annotation.Nullable;

public record MavenPath(String path, @Nullable Coordinates coordinates)
{
  @Nullable
  public Coordinates getCoordinates() {
    return coordinates;
  }

  public record Coordinates(String groupId, String artifactId, String version, @Nullable String classifier,
                            String extension)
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

    @Nullable
    public String getClassifier() {
      return classifier;
    }

    public String getExtension() {
      return extension;
    }
  }
}
