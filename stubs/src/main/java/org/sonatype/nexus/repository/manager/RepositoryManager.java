/* Stand-in for the host's (Nexus) repository manager: looks repositories up and creates hosted, proxy (remote: a
   local folder) and group repositories. */
package org.sonatype.nexus.repository.manager;

import java.nio.file.Path;
import java.util.List;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.Repository;

public interface RepositoryManager
{
  @Nullable
  Repository get(String name);

  Iterable<Repository> browse();

  Repository createHosted(String name, String format);

  Repository createProxy(String name, String format, Path remote);

  Repository createGroup(String name, String format, List<String> memberNames);

  void delete(String name);
}
