/*
 * A local data server is started once on a free port, and its url is published in the system
 * property "healthcheck.rhc.url". The error test changes that property between calls and the pages
 * follow it, so the resources read it on each request. `artifact` and `file` build a fresh
 * resource for every call, with the license fixed by `licensed`. `page` requires a 200 HTML answer
 * and returns its text, which the tests search for expected fragments.
 */
package com.telralix.nexus.plugins.healthcheck;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import com.sun.net.httpserver.HttpServer;
import com.telralix.nexus.HostTestSupport;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.plugins.healthcheck.rest.HealthCheckArtifactDetailResource;
import com.telralix.nexus.plugins.healthcheck.rest.HealthCheckFileDetailResource;
import com.telralix.nexus.plugins.healthcheck.service.InsightService;
import com.telralix.nexus.plugins.healthcheck.service.LicenseService;
import com.telralix.nexus.plugins.healthcheck.service.SecurityService;
import com.telralix.nexus.plugins.healthcheck.service.impl.HeatlhCheckResourceService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.mime.MimeSupport;
import org.sonatype.nexus.proxy.maven.gav.GavCalculator;
import rhcserver.RhcServer;

import static com.telralix.nexus.plugins.healthcheck.rest.AbstractHealthCheckDetailResource.GAV_INVALID;
import static com.telralix.nexus.plugins.healthcheck.rest.AbstractHealthCheckDetailResource.GAV_NOT_FOUND;
import static com.telralix.nexus.plugins.healthcheck.rest.AbstractHealthCheckDetailResource.LICENSE_REQUIRED;
import static com.telralix.nexus.plugins.healthcheck.rest.AbstractHealthCheckDetailResource.PRIVILEGES_REQUIRED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The health-check detail pages. The host's license always refuses, so everything past the license check runs on
 * the resources built from the host's wired collaborators with a license service that passes.
 */
class HealthCheckDetailResourceTest
    extends HostTestSupport
{
  /**
   * Shared by all tests and stopped once after the last one.
   */
  private static HttpServer rhc;

  private static String rhcUrl;

  /**
   * Only `getUserPrincipal` is mapped, giving the logged-in user "admin".
   */
  private static final HttpServletRequest LOGGED_IN =
      fake(HttpServletRequest.class, Map.of("getUserPrincipal", (Principal) () -> "admin"));

  @BeforeAll
  static void startRhc() throws Exception {
    rhc = RhcServer.start(0, null);
    // The trailing slash matters: appending "x" in the error test makes the server receive the
    // path /x/gav/....
    rhcUrl = "http://127.0.0.1:" + rhc.getAddress().getPort() + "/";
    System.setProperty("healthcheck.rhc.url", rhcUrl);
  }

  @AfterAll
  static void stopRhc() {
    rhc.stop(0);
  }

  @Test
  void bothPagesAnswerTheLicensePageWhileTheLicenseRefuses() throws Exception {
    // The file page takes the repository path Base64-encoded as a single path segment.
    String file = encode("/content/junit/junit/4.12/junit-4.12.jar");
    for (String path : new String[]{"healthCheckArtifactDetail/junit/junit/4.12/index.html",
        "healthCheckFileDetail/" + file + "/index.html"}) {
      var response = http("GET", "/service/rest/healthcheck/" + path, null);
      assertEquals(200, response.statusCode());
      assertTrue(response.body().contains(LICENSE_REQUIRED), response.body());
    }
  }

  @Test
  void knownGavRendersItsDetails() throws Exception {
    // The threat level and observed licenses of junit 4.12 come from the data server.
    String page = page(artifact(false).get(LOGGED_IN, "junit", "junit", "4.12", "index.html"));
    assertTrue(page.contains("<h1>junit:junit:4.12</h1>") && page.contains("Threat level: 2 Weak copyleft")
        && page.contains("Observed: EPL-1.0, CPL-1.0"), page);
    // The file resource derives the GAV from the decoded path, which here carries a repository
    // content prefix before the Maven layout.
    page = page(file(false).get(LOGGED_IN, encode("/service/local/repositories/central/content/"
        + "commons-collections/commons-collections/3.2.1/commons-collections-3.2.1.jar"), "index.html"));
    assertTrue(page.contains("<h1>commons-collections:commons-collections:3.2.1</h1>")
        && page.contains("<td>CVE-2015-7501</td><td>9.8</td>"), page);
  }

  @Test
  void unknownInvalidAndAnonymousGetTheirPages() throws Exception {
    String page = page(artifact(false).get(LOGGED_IN, "org.example", "demo", "9.9", "index.html"));
    // An unknown GAV still gets a 200 page, marked with class "unknown".
    assertTrue(page.contains("class=\"unknown\">" + GAV_NOT_FOUND), page);
    // Neither the metadata file nor a top-level text file yields a GAV, so both pages show the
    // invalid-GAV error.
    for (String path : new String[]{"/content/org/example/demo/maven-metadata.xml", "/content/readme.txt"}) {
      page = page(file(false).get(LOGGED_IN, encode(path), "index.html"));
      assertTrue(page.contains("class=\"error\">" + GAV_INVALID), page);
    }
    // A request without a principal gets a 200 page asking for privileges, not an error status.
    page = page(artifact(false).get(fake(HttpServletRequest.class, Map.of()), "junit", "junit", "4.12", "index.html"));
    assertTrue(page.contains(PRIVILEGES_REQUIRED), page);
  }

  @Test
  void dataServerErrorsShowTheirMessage() throws Exception {
    // The finally block restores the server url so the later tests can reach the data server
    // again.
    try {
      // The server answers the unknown path with a message that the page shows.
      System.setProperty("healthcheck.rhc.url", rhcUrl + "x");
      String page = page(artifact(false).get(LOGGED_IN, "junit", "junit", "4.12", "index.html"));
      assertTrue(page.contains(": Unknown request GET /x/gav/junit/junit/4.12"), page);
      // Nothing listens on port 1, so the page reports the refused connection together with the
      // host and port.
      System.setProperty("healthcheck.rhc.url", "http://127.0.0.1:1");
      page = page(artifact(false).get(LOGGED_IN, "junit", "junit", "4.12", "index.html"));
      assertTrue(page.contains("127.0.0.1:1") && page.contains("refused"), page);
    }
    finally {
      System.setProperty("healthcheck.rhc.url", rhcUrl);
    }
  }

  @Test
  void clmLicensedConfiguredAndEnabledRedirectsToTheIqPage() throws Exception {
    // With the CLM feature licensed but IQ not yet configured, the artifact page still renders its
    // details.
    assertTrue(page(artifact(true).get(LOGGED_IN, "junit", "junit", "4.12", "index.html")).contains("<h1>"));
    configureIq();
    Response response = artifact(true).get(LOGGED_IN, "junit", "junit", "4.12", "index.html");
    // Once IQ is configured, the CLM-licensed resource redirects with 307 to a relative IQ page.
    // Without the CLM feature, the next assertion shows the details page still renders.
    assertEquals(307, response.getStatus());
    assertEquals("healthcheck/clm/assets/version-graph/rm/nexus/index.html", response.getLocation().toString());
    assertTrue(page(artifact(false).get(LOGGED_IN, "junit", "junit", "4.12", "index.html")).contains("<h1>"));
  }

  private static HealthCheckArtifactDetailResource artifact(final boolean clm) {
    // Every collaborator is the host's own except the license service.
    return new HealthCheckArtifactDetailResource(host.get(HeatlhCheckResourceService.class),
        host.get(MimeSupport.class), host.get(InsightService.class), host.get(SecurityService.class), licensed(clm),
        host.get(ClmConnector.class));
  }

  private static HealthCheckFileDetailResource file(final boolean clm) {
    return new HealthCheckFileDetailResource(host.get(HeatlhCheckResourceService.class),
        host.get(GavCalculator.class), host.get(MimeSupport.class), host.get(InsightService.class),
        host.get(SecurityService.class), licensed(clm), host.get(ClmConnector.class));
  }

  /**
   * What the license check passes with: a paid license, with or without the CLM feature.
   */
  private static LicenseService licensed(final boolean clm) {
    return new LicenseService()
    {
      public String getDefaultInsightUrl() {
        // Throws so that any lookup of the default url, instead of the system property, fails the
        // test.
        throw new AssertionError("the data server is a setting");
      }

      public boolean isCLM() {
        return clm;
      }

      public boolean isDetailedReportSupported() {
        return true;
      }
    };
  }

  private static String encode(final String path) {
    // Standard Base64 alphabet with padding, over the path's UTF-8 bytes.
    return Base64.getEncoder().encodeToString(path.getBytes(StandardCharsets.UTF_8));
  }

  private static String page(final Response response) throws Exception {
    // Status and media type are checked before the entity stream is read as UTF-8.
    assertEquals(200, response.getStatus());
    assertEquals("text/html", response.getMediaType().toString());
    return new String(((InputStream) response.getEntity()).readAllBytes(), StandardCharsets.UTF_8);
  }
}
