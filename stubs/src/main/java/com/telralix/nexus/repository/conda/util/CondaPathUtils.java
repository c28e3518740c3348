/* Stand-in for the maker's conda format plug-in path utilities: parts of a package path
   channel/subdir/name-version-build.(tar.bz2|conda). */
package com.telralix.nexus.repository.conda.util;

import java.util.Arrays;

import javax.annotation.Nullable;

public final class CondaPathUtils
{
  private CondaPathUtils() {
  }

  /**
   * The folders before the subdir, e.g. "main" for main/linux-64/numpy-1.11.2-py27_0.tar.bz2.
   */
  public static String channel(final String path) {
    String[] segments = path.split("/");
    return String.join("/", Arrays.copyOf(segments, Math.max(0, segments.length - 2)));
  }

  /**
   * The build string, e.g. "py27_0"; null for a path that is no package.
   */
  @Nullable
  public static String build(final String path) {
    String type = type(path);
    if (type == null) {
      return null;
    }
    String base = path.substring(path.lastIndexOf('/') + 1, path.length() - type.length() - 1);
    return base.substring(base.lastIndexOf('-') + 1);
  }

  /**
   * The package type, "tar.bz2" or "conda"; null for a path that is no package.
   */
  @Nullable
  public static String type(final String path) {
    return path.endsWith(".tar.bz2") ? "tar.bz2" : path.endsWith(".conda") ? "conda" : null;
  }
}
