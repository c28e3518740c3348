/* Stand-in for the maker's PyPI format plug-in utilities: parts of sdist and wheel file names, e.g.
   packages/foo/1.0/foo-1.0.tar.gz and packages/foo/1.0/foo-1.0-py3-none-any.whl. */
package com.telralix.nexus.repository.pypi;

import java.util.Optional;

public final class PyPiInfoUtils
{
  private PyPiInfoUtils() {
  }

  public static String parseFileName(final String path) {
    return path.substring(path.lastIndexOf('/') + 1);
  }

  /**
   * E.g. "tar.gz", "zip", "whl".
   */
  public static String parseExtension(final String filename) {
    for (String tar : new String[]{".tar.gz", ".tar.bz2", ".tar.xz"}) {
      if (filename.endsWith(tar)) {
        return tar.substring(1);
      }
    }
    return filename.substring(filename.lastIndexOf('.') + 1);
  }

  /**
   * What follows the version in the file name, e.g. "py3-none-any" for a wheel; empty for an sdist.
   */
  public static Optional<String> parseQualifier(final String filename, final String version) {
    String base = filename.substring(0, filename.length() - parseExtension(filename).length() - 1);
    int at = base.indexOf("-" + version + "-");
    return at < 0 ? Optional.empty() : Optional.of(base.substring(at + version.length() + 2));
  }
}
