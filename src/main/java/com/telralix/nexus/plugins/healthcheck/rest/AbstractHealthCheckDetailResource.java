package com.telralix.nexus.plugins.healthcheck.rest;

import com.google.common.base.Strings;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.plugins.healthcheck.dto.GAVDetails;
import com.telralix.nexus.plugins.healthcheck.service.HttpResult;
import com.telralix.nexus.plugins.healthcheck.service.InsightService;
import com.telralix.nexus.plugins.healthcheck.service.LicenseService;
import com.telralix.nexus.plugins.healthcheck.service.SecurityService;
import com.telralix.nexus.plugins.healthcheck.service.WebServerService;
import com.telralix.nexus.plugins.healthcheck.service.impl.HeatlhCheckResourceService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.nexus.mime.MimeSupport;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.sisu.siesta.common.error.WebApplicationMessageException;

/**
 * Serves health check detail pages for one artifact, with subclasses turning URL segments into a
 * Gav. doGet checks the license, then rejects anonymous users, then rejects a null Gav, showing
 * each refusal as a rendered error page. getContent serves static resources as files. For
 * index.html it either redirects to the CLM version graph or fetches the artifact's details from
 * the insight service and renders them into the page. Server failures become error.html or
 * unknown-gav.html pages, and only template-rendering I/O failures escape as HTTP 500.
 */
public abstract class AbstractHealthCheckDetailResource
{

  /**
   * Shown through the unknown-gav template when the details server answers 404.
   */
  public static final String GAV_NOT_FOUND =
      "CLM data is not available for this artifact. "
          + "Note that internal artifacts are not covered in Sonatype CLM.";
  public static final String GAV_INVALID =
      "CLM data is not available for this artifact. "
          + "Unable to properly identify the groupId, artifactId or version.";
  public static final String LICENSE_REQUIRED = "Nexus Professional license is required";
  public static final String PRIVILEGES_REQUIRED = "Must be logged in to Nexus to view this content";

  /**
   * Prefix for every message about a failed server call.
   */
  private static final String ERROR_MESSAGE_BASE = "Error accessing Sonatype server: ";

  private final HeatlhCheckResourceService heatlhCheckResourceService;

  private final MimeSupport mimeSupport;

  private final InsightService insight;

  private final SecurityService security;

  private final LicenseService license;

  private final ClmConnector clmConnector;

  public AbstractHealthCheckDetailResource(final HeatlhCheckResourceService heatlhCheckResourceService,
                                           final MimeSupport mimeSupport,
                                           final InsightService insight,
                                           final SecurityService security,
                                           final LicenseService license,
                                           final ClmConnector clmConnector)
  {
    this.heatlhCheckResourceService = heatlhCheckResourceService;
    this.mimeSupport = mimeSupport;
    this.insight = insight;
    this.security = security;
    this.license = license;
    this.clmConnector = clmConnector;
  }

  /**
   * The checks run in a fixed order, so an unlicensed anonymous request sees the license message.
   * Refusals are ordinary rendered responses, not HTTP error codes.
   */
  @RequiresPermissions("nexus:healthcheckalerts:read")
  public Response doGet(final HttpServletRequest request, final Gav gav, final String contentPath) {
    try {
      if (!license.isDetailedReportSupported())
      {
        return getErrorContent(LICENSE_REQUIRED);
      }
      if (security.isAnonymousUser(request)) {
        return getErrorContent(PRIVILEGES_REQUIRED);
      }
      if (gav == null) {
        return getErrorContent(GAV_INVALID);
      }
      return getContent(gav, contentPath);
    }
    catch (IOException e) {
      throw new WebApplicationMessageException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
    }
  }

  /**
   * Renders error.html with errorText as its only model entry.
   */
  protected Response getErrorContent(final String errorText) throws IOException {
    final Map<String, Object> model = new HashMap<String, Object>();
    model.put("errorText", errorText);
    return heatlhCheckResourceService.process("error.html", model);
  }

  /**
   * Same single-entry model as getErrorContent, rendered with unknown-gav.html instead.
   */
  protected Response getGavNotFoundContent(final String errorText) throws IOException {
    final Map<String, Object> model = new HashMap<String, Object>();
    model.put("errorText", errorText);
    return heatlhCheckResourceService.process("unknown-gav.html", model);
  }

  protected Response getContent(final Gav gav, final String path) throws IOException {
    // A path with no matching resource ends the request with 404 before any license-specific
    // logic.
    final WebServerService.ContentItem item = heatlhCheckResourceService.getResource(path);
    if (item == null) {
      throw new WebApplicationException(Response.Status.NOT_FOUND);
    }
    // check for index.html to support dual CLM/Insight rendering
    if (!"index.html".equals(item.getFile().getName())) {
      // if the path is not index.html, just return the content
      return Response.ok(item.getFile(), item.getMediaType()).build();
    }
    // if CLM is configured use the CLM versions graph
    if (license.isCLM() && clmConnector.isEnabled() && clmConnector.isConfigured()) {
      // Only taken when the license is CLM and the connector is both enabled and configured. The
      // redirect target is relative, so it resolves against the request URL.
      return Response.temporaryRedirect(URI.create(
          "healthcheck/clm/assets/version-graph/rm/nexus/index.html")).build();
    }
    else {
      HttpResult result;
      try {
        // A failed fetch yields an error page, not a 500.
        result = insight.getGAVDetails(gav);
      }
      catch (IOException e) {
        return getErrorContent(ERROR_MESSAGE_BASE + e.getMessage());
      }

      try {
        // For a non-success result, a 404 shows the not-found page. Otherwise the response body is
        // read with its charset; for example a 503 with an empty body becomes the prefix followed
        // by the status text.
        if (!result.isSuccess()) {
          if (HttpURLConnection.HTTP_NOT_FOUND == result.getStatusCode()) {
            return getGavNotFoundContent(GAV_NOT_FOUND);
          }
          else {
            final String errorMessageBody = IOUtils.toString(result.getInputStream(), result.getContentCharset());
            if (Strings.isNullOrEmpty(errorMessageBody)) {
              return getErrorContent(ERROR_MESSAGE_BASE + result.getStatusText());
            }
            else {
              return getErrorContent(ERROR_MESSAGE_BASE + errorMessageBody);
            }
          }
        }
        // Details are converted only from a successful result.
        final GAVDetails details = insight.convertGAVDetails(result);

        // The index.html resource is rendered as a template with the artifact's details.
        return heatlhCheckResourceService.process(item, getTemplateModel(details));
      }
      finally {
        // The result is closed on every path after a successful fetch, including the early error
        // returns.
        result.close();
      }
    }
  }

  /**
   * Keys must match the names the index.html template uses; the license threat fields are stored
   * as threatLevelId and threatName.
   */
  private Map<String, Object> getTemplateModel(final GAVDetails details) {
    final Map<String, Object> model = new HashMap<String, Object>();
    model.put("groupId", details.getGroupId());
    model.put("artifactId", details.getArtifactId());
    model.put("version", details.getVersion());
    model.put("threatLevelId", details.getLicenseThreatLevelId());
    model.put("threatName", details.getLicenseThreatName());
    model.put("declaredLicenses", details.getDeclaredLicenses());
    model.put("observedLicenses", details.getObservedLicenses());
    model.put("securityDetails", details.getSecurityDetails());
    return model;
  }

  protected String getMimeType(final String path) {
    return mimeSupport.guessMimeTypeFromPath(path);
  }

  protected String getBaseDirectory() {
    return "nx-artifact-details-web-content";
  }

}
