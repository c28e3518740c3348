/* Stand-in for the host's (Nexus) application directories: the work directory is the folder the setting
 * nexus.work names, or a new temporary folder. */
package org.sonatype.nexus.common.app;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class ApplicationDirectories
{
  private final File workDirectory;

  public ApplicationDirectories() throws IOException {
    String work = System.getProperty("nexus.work");
    workDirectory = work != null ? new File(work) : Files.createTempDirectory("nexus-work").toFile();
  }

  /**
   * The sub-folder of the work directory, created if missing.
   */
  public File getWorkDirectory(final String path) {
    File directory = new File(workDirectory, path);
    directory.mkdirs();
    return directory;
  }
}
