/* Stand-in for the host's (Nexus) REST id of a repository item: repository name and entity id, encoded (URL-safe Base64). */
package org.sonatype.nexus.repository.rest.api;

import com.google.common.io.BaseEncoding;

import static java.nio.charset.StandardCharsets.UTF_8;

public record RepositoryItemIDXO(String repositoryName, String id)
{
  public String getValue() {
    return BaseEncoding.base64Url().omitPadding().encode((repositoryName + ":" + id).getBytes(UTF_8));
  }
}
