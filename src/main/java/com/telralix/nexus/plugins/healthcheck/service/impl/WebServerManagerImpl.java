/*
 * Keeps folder-backed content servers keyed by the name given to addWebServer, and each one serves
 * and receives files only inside the canonical work-directory folder of that name. getWebServer
 * returns null until addWebServer has run for the key, and adding the same key again replaces the
 * earlier server. getContentItem and extract both pass their path through resolve, which
 * canonicalizes it and rejects anything not strictly below the root.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.plugins.healthcheck.service.WebServerManager;
import com.telralix.nexus.plugins.healthcheck.service.WebServerService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.sonatype.nexus.common.app.ApplicationDirectories;
import org.sonatype.nexus.mime.MimeSupport;

/**
 * Each web server serves the files of one folder in the work directory; paths that leave the
 * folder find nothing.
 */
@Named
@Singleton
public class WebServerManagerImpl
    implements WebServerManager
{
  private final ApplicationDirectories applicationDirectories;

  private final MimeSupport mimeSupport;

  /**
   * Concurrent map, so lookups and additions from different threads need no extra locking.
   */
  private final Map<String, WebServerService> servers = new ConcurrentHashMap<>();

  @Inject
  public WebServerManagerImpl(final ApplicationDirectories applicationDirectories, final MimeSupport mimeSupport) {
    this.applicationDirectories = applicationDirectories;
    this.mimeSupport = mimeSupport;
  }

  @Override
  public WebServerService getWebServer(final String baseDirectory) {
    return servers.get(baseDirectory);
  }

  @Override
  public WebServerService addWebServer(final String baseDirectory) throws IOException {
    // The root is canonical so that resolve's prefix check compares two canonical paths, with '..'
    // and symbolic links already resolved on both sides.
    WebServerService service = new FolderWebServer(applicationDirectories.getWorkDirectory(baseDirectory).getCanonicalFile());
    servers.put(baseDirectory, service);
    return service;
  }

  private class FolderWebServer
      implements WebServerService
  {
    private final File root;

    FolderWebServer(final File root) {
      this.root = root;
    }

    @Override
    public ContentItem getContentItem(final String path) throws IOException {
      File file = resolve(path);
      // Returns null for a rejected path, a directory or a missing file; the MIME type is guessed
      // from the file name alone.
      return file != null && file.isFile() ? new ContentItem(file, mimeSupport.guessMimeTypeFromPath(file.getName())) : null;
    }

    @Override
    public void extract(final String dest, final InputStream is) throws IOException {
      File file = resolve(dest);
      // Does nothing when the stream is null, the destination is rejected or the destination is an
      // existing directory; otherwise any existing file is overwritten.
      if (is != null && file != null && !file.isDirectory()) {
        FileUtils.copyInputStreamToFile(is, file);
      }
    }

    private File resolve(final String path) throws IOException {
      File file = new File(root, path).getCanonicalFile();
      // For example, root /work/site and path '../other/x' canonicalize to /work/other/x, which
      // fails startsWith and gives null; '' or '.' give the root itself, also null.
      // Path.startsWith compares whole name elements, so /work/site2 does not count as inside
      // /work/site.
      return file.toPath().startsWith(root.toPath()) && !file.equals(root) ? file : null;
    }
  }
}
