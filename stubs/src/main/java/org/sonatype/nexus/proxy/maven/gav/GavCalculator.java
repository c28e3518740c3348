/* Stand-in for the host's (Nexus 2) maven2 GAV calculator: the coordinates of an artifact's file path, parsed as the
   maven2 path parser does. */
package org.sonatype.nexus.proxy.maven.gav;

import javax.annotation.Nullable;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.maven.MavenPath;
import org.sonatype.nexus.repository.maven.MavenPathParser;

@Named("maven2")
@Singleton
public class GavCalculator
{
  /**
   * Null for a path that is no artifact's file.
   */
  @Nullable
  public Gav pathToGav(final String path) {
    MavenPath.Coordinates coordinates = new MavenPathParser().parsePath(path).getCoordinates();
    return coordinates == null ? null
        : new Gav(coordinates.getGroupId(), coordinates.getArtifactId(), coordinates.getVersion());
  }
}
