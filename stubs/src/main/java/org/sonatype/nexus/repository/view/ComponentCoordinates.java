/*
 * Part of the view stand-in (the host's, Nexus, format handling): the component a stored path belongs to, per
 * format, and the asset's format attributes that asset identification reads. Null for a path that is no
 * component's file (metadata, indexes, checksums).
 */
package org.sonatype.nexus.repository.view;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import com.telralix.nexus.repository.conda.util.CondaPathUtils;
import org.sonatype.nexus.repository.maven.MavenPath;
import org.sonatype.nexus.repository.maven.MavenPathParser;

record ComponentCoordinates(@Nullable String group, String name, String version, Map<String, Object> attributes)
{
  private static final Pattern RPM = Pattern.compile("(.+)-([^-]+)-([^-]+)\\.([^.]+)\\.rpm");

  private static final Pattern GEM = Pattern.compile("(.+?)-(\\d[^-]*)(?:-(.+))?\\.gem");

  private static final Pattern CHECKSUM = Pattern.compile(".*\\.(sha1|sha256|sha512|md5|asc)");

  @Nullable
  static ComponentCoordinates of(final String format, final String path) {
    String[] segments = path.split("/");
    int n = segments.length;
    String file = segments[n - 1];
    switch (format) {
      case "maven2": {
        MavenPath.Coordinates gav = new MavenPathParser().parsePath(path).getCoordinates();
        // Maven assets get no format attributes here, while Nexus records groupId, artifactId,
        // version and the like on a Maven asset.
        return gav == null || CHECKSUM.matcher(file).matches() ? null
            : new ComponentCoordinates(gav.getGroupId(), gav.getArtifactId(), gav.getVersion(), Map.of());
      }
      case "npm": {
        // [@scope/]name/-/name-version.tgz
        if ((n != 3 && n != 4) || !"-".equals(segments[n - 2]) || !file.startsWith(segments[n - 3] + "-") ||
            !file.endsWith(".tgz")) {
          return null;
        }
        String version = file.substring(segments[n - 3].length() + 1, file.length() - ".tgz".length());
        return new ComponentCoordinates(n == 4 ? segments[0].substring(1) : null, segments[n - 3], version, Map.of());
      }
      case "nuget":
        // id/version
        return n == 2 ? new ComponentCoordinates(null, segments[0], segments[1], Map.of()) : null;
      case "pypi":
        // packages/name/version/file
        return n == 4 && "packages".equals(segments[0]) ? new ComponentCoordinates(null, segments[1], segments[2],
            Map.of("name", segments[1], "version", segments[2])) : null;
      case "conda": {
        // channel/subdir/name-version-build.(tar.bz2|conda)
        String type = CondaPathUtils.type(path);
        if (n < 2 || type == null) {
          return null;
        }
        String nameVersion = file.substring(0, file.length() - CondaPathUtils.build(path).length() - type.length() - 2);
        int dash = nameVersion.lastIndexOf('-');
        return dash < 1 ? null : new ComponentCoordinates(segments[n - 2], nameVersion.substring(0, dash),
            nameVersion.substring(dash + 1), Map.of());
      }
      case "go": {
        // module/@v/version.zip
        int at = path.indexOf("/@v/");
        return at < 0 || !file.endsWith(".zip") ? null : new ComponentCoordinates(null, path.substring(0, at),
            file.substring(0, file.length() - ".zip".length()), Map.of());
      }
      case "yum": {
        // .../name-version-release.architecture.rpm
        Matcher rpm = RPM.matcher(file);
        return !rpm.matches() ? null : new ComponentCoordinates(null, rpm.group(1), rpm.group(2) + "-" + rpm.group(3),
            Map.of("name", rpm.group(1), "version", rpm.group(2), "release", rpm.group(3), "architecture", rpm.group(4)));
      }
      case "rubygems": {
        // gems/name-version[-platform].gem
        Matcher gem = GEM.matcher(file);
        return !gem.matches() ? null : new ComponentCoordinates(null, gem.group(1), gem.group(2),
            Map.of("platform", gem.group(3) == null ? "ruby" : gem.group(3)));
      }
      default:
        return null;
    }
  }
}
