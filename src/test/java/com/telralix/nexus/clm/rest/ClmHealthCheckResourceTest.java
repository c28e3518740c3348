/*
 * Tests the resource that serves IQ health-check pages and proxies IQ REST paths. Over HTTP the
 * host's license refuses, so a page path answers the license message and a REST path answers 500.
 * The second test builds the resource directly with a license service that reports CLM, so
 * everything after the license check runs. That covers the logged-in check, the unconfigured-IQ
 * page, path validation, proxying, and failure after IQ's credentials change.
 */
package com.telralix.nexus.clm.rest;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.security.Principal;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import com.telralix.nexus.HostTestSupport;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.plugins.healthcheck.pro.internal.HealthCheckResourceService;
import com.telralix.nexus.plugins.healthcheck.service.LicenseService;
import com.telralix.nexus.plugins.healthcheck.service.SecurityService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.sonatype.nexus.capability.CapabilityRegistry;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClmHealthCheckResourceTest
    extends HostTestSupport
{
  @Test
  void refusedLicenseAnswersTheLicenseMessage() throws Exception {
    HttpResponse<String> page = http("GET", "/service/rest/healthcheck/clm/assets/index.html", null);
    assertEquals(200, page.statusCode());
    assertTrue(page.body().contains("IQ Server license is required"));
    assertEquals(500, http("GET", "/service/rest/healthcheck/clm/rest/rm/summary", null).statusCode());
  }

  /**
   * Behind the license check: the resource as the host builds it, with a license service that passes.
   */
  @Test
  void proxiesValidPathsFromIq() throws Exception {
    // The security service, connector and resource service are the host's own; only the license
    // service is replaced.
    ClmHealthCheckResource resource = new ClmHealthCheckResource(host.get(SecurityService.class),
        fake(LicenseService.class, Map.of("isCLM", true)), host.get(ClmConnector.class),
        host.get(HealthCheckResourceService.class));
    // The user request has the principal "admin" and no parameters. A request with nothing mapped
    // has no principal and is refused with 403.
    HttpServletRequest user = fake(HttpServletRequest.class,
        Map.of("getUserPrincipal", (Principal) () -> "admin", "getParameterMap", Map.of()));
    HttpServletResponse response = fake(HttpServletResponse.class, Map.of());

    assertEquals(403, status(() -> resource.doGet(fake(HttpServletRequest.class, Map.of()), response, "x")));
    // Before IQ is configured, a REST path fails with 500, while a page path answers an HTML page
    // saying IQ is not configured.
    assertEquals(500, status(() -> resource.doGet(user, response, "rest/rm/summary")));
    InputStream page = (InputStream) resource.doGet(user, response, "x.html").getEntity();
    assertTrue(new String(page.readAllBytes(), UTF_8).contains("IQ Server has not been configured"));

    String id = configureIq().context().id();
    Response proxied = resource.doGet(user, response, "rest/rm/summary");
    assertEquals("application/json", proxied.getMediaType().toString());
    assertEquals("{\"components\": 0}", new String((byte[]) proxied.getEntity()));
    // A path climbing out of "assets" with "..", and an API path asked for directly, are both
    // refused with 400. An unknown REST path gets 404.
    assertEquals(400, status(() -> resource.doGet(user, response, "assets/../api/v2/validate")));
    assertEquals(400, status(() -> resource.doGet(user, response, "api/v2/validate")));
    assertEquals(404, status(() -> resource.doGet(user, response, "rest/rm/unknown")));

    // With wrong credentials the proxied call to IQ fails, and the resource answers 500.
    host.get(CapabilityRegistry.class).update(id, true, null, iqProperties("wrong"));
    assertEquals(500, status(() -> resource.doGet(user, response, "rest/rm/summary")));
  }

  /**
   * Runs the call, requires it to throw WebApplicationException, and returns that exception's
   * response status; a call that returns normally fails the test.
   */
  private static int status(final Executable call) {
    return assertThrows(WebApplicationException.class, call).getResponse().getStatus();
  }
}
