/*
 * Provides an id for this installation that stays the same across restarts. The first call under
 * the lock looks for healthcheck/nexus-id in the work directory and writes a random UUID there if
 * no such file exists. It then reads the file back and caches the trimmed text, so later calls
 * return it without touching disk.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.plugins.healthcheck.service.NexusIDService;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.sonatype.nexus.common.app.ApplicationDirectories;

/**
 * A random id made on first use and kept in the work directory, so it stays the same across
 * restarts.
 */
@Named
@Singleton
public class NexusIDServiceImpl
    implements NexusIDService
{
  private final ApplicationDirectories applicationDirectories;

  /**
   * Null until a call to getNexusID succeeds; read and written only inside that synchronized
   * method.
   */
  private String id;

  @Inject
  public NexusIDServiceImpl(final ApplicationDirectories applicationDirectories) {
    this.applicationDirectories = applicationDirectories;
  }

  @Override
  public synchronized String getNexusID() {
    if (id == null) {
      File file = new File(applicationDirectories.getWorkDirectory("healthcheck"), "nexus-id");
      try {
        if (!file.isFile()) {
          FileUtils.writeStringToFile(file, UUID.randomUUID().toString(), StandardCharsets.UTF_8);
        }
        // The id is read back from the file rather than taken from the new UUID, so the content of
        // a file that already exists always wins; trim drops surrounding whitespace such as a
        // trailing newline.
        id = FileUtils.readFileToString(file, StandardCharsets.UTF_8).trim();
      }
      catch (IOException e) {
        // Rethrown unchecked with id still null, so the next call tries the file again.
        throw new UncheckedIOException(e);
      }
    }
    return id;
  }
}
