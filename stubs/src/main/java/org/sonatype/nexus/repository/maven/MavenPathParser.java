/* Stand-in for the host's (Nexus) maven2 path parser: g/r/o/u/p/artifactId/version/artifactId-version[-classifier].extension
   gives the coordinates (extension "jar", "tar.gz", "jar.sha1", ...); other paths (metadata) have none. */
package org.sonatype.nexus.repository.maven;

import java.util.Arrays;

import javax.annotation.Nullable;
import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class MavenPathParser
{
  public MavenPath parsePath(final String path) {
    String[] segments = (path.startsWith("/") ? path.substring(1) : path).split("/");
    return new MavenPath(path, segments.length < 4 ? null : coordinates(segments));
  }

  @Nullable
  private static MavenPath.Coordinates coordinates(final String[] segments) {
    int n = segments.length;
    String artifactId = segments[n - 3];
    String version = segments[n - 2];
    String prefix = artifactId + "-" + version;
    String file = segments[n - 1];
    // Timestamped snapshot files, named with a timestamp where the folder says SNAPSHOT, fail and
    // get no coordinates, unlike Nexus's maven2 parser, which parses them.
    if (!file.startsWith(prefix) || file.length() == prefix.length()) {
      return null;
    }
    String rest = file.substring(prefix.length());
    String classifier = null;
    if (rest.startsWith("-")) {
      int dot = rest.indexOf('.');
      if (dot < 2) {
        return null;
      }
      classifier = rest.substring(1, dot);
      rest = rest.substring(dot);
    }
    if (!rest.startsWith(".") || rest.length() == 1) {
      return null;
    }
    String groupId = String.join(".", Arrays.copyOf(segments, n - 3));
    return new MavenPath.Coordinates(groupId, artifactId, version, classifier, rest.substring(1));
  }
}
