/* Stand-in for the host's (Nexus) view handler: one step of a repository's request handling. */
package org.sonatype.nexus.repository.view;

public interface Handler
{
  Response handle(Context context) throws Exception;
}
