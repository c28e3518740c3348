/* Stand-in for the host's (Nexus) view context: the repository, the request and the rest of the handler chain. */
package org.sonatype.nexus.repository.view;

import java.util.Iterator;

import org.sonatype.nexus.repository.Repository;

public class Context
{
  private final Repository repository;

  private final Request request;

  private final Iterator<Handler> handlers;

  public Context(final Repository repository, final Request request, final Iterator<Handler> handlers) {
    this.repository = repository;
    this.request = request;
    this.handlers = handlers;
  }

  public Repository getRepository() {
    return repository;
  }

  public Request getRequest() {
    return request;
  }

  /**
   * Runs the next handler of the chain.
   */
  public Response proceed() throws Exception {
    return handlers.next().handle(this);
  }
}
