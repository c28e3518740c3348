package com.telralix.nexus.plugins.healthcheck.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Files served from one folder of the work directory.
 */
public interface WebServerService
{
  /**
   * @return the file at the path inside the folder, or null when there is none
   */
  ContentItem getContentItem(String path) throws IOException;

  /**
   * Writes the stream to the file named dest in the folder; a null stream writes nothing.
   */
  void extract(String dest, InputStream is) throws IOException;

  /**
   * Pairs a file with the media type to answer with; both are taken as given, unchecked.
   */
  class ContentItem
  {
    private final File file;

    private final String mediaType;

    public ContentItem(final File file, final String mediaType) {
      this.file = file;
      this.mediaType = mediaType;
    }

    public File getFile() {
      return file;
    }

    public String getMediaType() {
      return mediaType;
    }
  }
}
