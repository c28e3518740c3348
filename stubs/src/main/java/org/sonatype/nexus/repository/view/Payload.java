/* Stand-in for the host's (Nexus) view payload: content bytes with their type. */
package org.sonatype.nexus.repository.view;

import java.io.IOException;
import java.io.InputStream;

public interface Payload
{
  InputStream openInputStream() throws IOException;

  String getContentType();
}
