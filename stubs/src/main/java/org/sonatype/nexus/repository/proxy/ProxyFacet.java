/* Stand-in for the host's (Nexus) proxy facet: the remote of a proxy repository, here a local folder. */
package org.sonatype.nexus.repository.proxy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nullable;

public class ProxyFacet
{
  private final Path remote;

  public ProxyFacet(final Path remote) {
    this.remote = remote.toAbsolutePath().normalize();
  }

  /**
   * The remote content at the path, or null when the remote has none.
   */
  @Nullable
  public byte[] fetch(final String path) throws IOException {
    Path file = remote.resolve(path).normalize();
    return file.startsWith(remote) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
  }
}
