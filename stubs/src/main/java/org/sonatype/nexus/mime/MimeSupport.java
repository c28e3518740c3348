/* Stand-in for the host's (Nexus) MIME support: the media type of a path, guessed from its file name. */
package org.sonatype.nexus.mime;

import java.net.URLConnection;

import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class MimeSupport
{
  public String guessMimeTypeFromPath(final String path) {
    String type = URLConnection.guessContentTypeFromName(path);
    return type != null ? type : "application/octet-stream";
  }
}
