/*
 * Part of the host example (stand-in for the repository manager): repository content at /repository/{name}/{path},
 * GET/HEAD/PUT/DELETE through the repository's view, so every ContributedHandler of the plug-in runs.
 */
package hostexample;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.ViewFacet;

class RepositoryServlet
    extends HttpServlet
{
  private final HostExample host;

  RepositoryServlet(final HostExample host) {
    this.host = host;
  }

  @Override
  protected void service(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
    int slash = path.indexOf('/');
    Repository repository = host.get(RepositoryManager.class).get(slash < 0 ? path : path.substring(0, slash));
    if (repository == null || slash < 0) {
      response.sendError(404, "No such repository or path");
      return;
    }
    InputStream body = "PUT".equals(request.getMethod()) ? request.getInputStream() : null;
    Response answer;
    try {
      // In this stub the view request carries only the method, the path inside the repository and,
      // for PUT, the body; unlike the real repository manager's requests, it has no headers or
      // query parameters.
      answer = repository.facet(ViewFacet.class).dispatch(new Request(request.getMethod(), path.substring(slash + 1), body));
    }
    catch (Exception e) {
      response.sendError(500, e.toString());
      return;
    }
    response.setStatus(answer.getStatus().getCode());
    Payload payload = answer.getPayload();
    if (payload != null) {
      response.setContentType(payload.getContentType());
      if (!"HEAD".equals(request.getMethod())) {
        try (InputStream in = payload.openInputStream()) {
          in.transferTo(response.getOutputStream());
        }
      }
    }
  }
}
