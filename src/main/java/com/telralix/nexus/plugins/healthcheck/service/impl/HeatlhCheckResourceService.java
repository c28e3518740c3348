/*
 * Serves the artifact details web pages from a web server directory that is filled lazily from
 * classpath resources. The first resource request registers the web server and copies every known
 * resource into it. Later requests for a path that is not yet present extract that single file on
 * demand and look it up again. Rendering passes the resource's file through the injected
 * FreeMarker template service and wraps the resulting stream in an HTTP response typed with the
 * item's media type.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.plugins.healthcheck.pro.internal.HealthCheckResourceService;
import com.telralix.nexus.plugins.healthcheck.service.TemplateService;
import com.telralix.nexus.plugins.healthcheck.service.WebServerManager;
import com.telralix.nexus.plugins.healthcheck.service.WebServerService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;

/**
 * Loads artifact details resources and renders the pages when requested.
 */
@Named
@Singleton
public class HeatlhCheckResourceService
    implements HealthCheckResourceService
{

  private final WebServerManager webServerManager;

  private final TemplateService templateService;

  /**
   * The set of files copied from the classpath template folder when the web server is first
   * created.
   */
  static final Set<String> RESOURCES;

  static {
    Set<String> s = new HashSet<>();
    s.add("index.html");
    s.add("jquery-ui-1.8.17.custom.css");
    s.add("jquery.js");
    s.add("jquery.dataTables.min.js");
    s.add("details.js");
    s.add("jquery.ui.core.min.js");
    s.add("sort_asc_disabled.png");
    s.add("sort_asc.png");
    s.add("sort_both.png");
    s.add("sort_desc_disabled.png");
    s.add("sort_desc.png");
    s.add("error.html");
    s.add("unknown-component.html");
    s.add("security-icon_16x16.png");
    s.add("license-icon_16x16.png");
    RESOURCES = Collections.unmodifiableSet(s);
  }

  @Inject
  public HeatlhCheckResourceService(final WebServerManager webServerManager,
                                    final @Named("freemarker") TemplateService templateService)
  {
    this.webServerManager = webServerManager;
    this.templateService = templateService;
  }

  /**
   * A path the web server does not yet hold is extracted under the name after its last slash, and
   * the item is then fetched again.
   */
  public WebServerService.ContentItem getResource(final String path) throws IOException {
    WebServerService service = getWebServerService();
    WebServerService.ContentItem item = service.getContentItem(path);
    if (item == null) {
      extractResource(service, path);
      item = service.getContentItem(path);
    }
    return item;
  }

  /**
   * @param file The file to render.
   * @param model Model data, which might be needed to render the template.
   */
  public Response process(final String file, final Map<String, Object> model) throws IOException {
    return process(getResource(file), model);
  }

  @Override
  public Response processError(final String message) throws IOException {
    final Map<String, Object> model = new HashMap<String, Object>();
    model.put("errorText", message);
    return process("error.html", model);
  }

  /**
   * @param item The content item in the web server, which needs to be rendered.
   * @param model Model data, which might be needed to render the template.
   */
  public Response process(final WebServerService.ContentItem item, final Map<String, Object> model) throws IOException {
    try {
      return Response.ok(templateService.processTemplate(item.getFile(), model), item.getMediaType()).build();
    }
    catch (Exception e) {
      // Any failure while rendering, including template parse errors, is rethrown as an
      // IOException naming the template's absolute path.
      throw new IOException("Failed to render template for " + (item != null ? item.getFile().getAbsolutePath() : null) + ": " + e.getMessage(), e);
    }
  }

  /**
   * Synchronized so concurrent first requests cannot both add the server and extract all resources
   * at the same time.
   */
  private synchronized WebServerService getWebServerService() throws IOException {
    WebServerService service = webServerManager.getWebServer(getBaseDirectory());
    if (service != null) {
      return service;
    }
    // The server is added only when none exists for the directory, and the full resource set is
    // extracted once at that point.
    service = webServerManager.addWebServer(getBaseDirectory());
    for (String resource : RESOURCES) {
      extractResource(service, resource);
    }
    return service;
  }

  private void extractResource(final WebServerService service, final String src) throws IOException {
    // Keeps only the text after the last slash, so img/a.png becomes a.png, while a name without a
    // slash gives index 0 and stays whole.
    String dest = src.substring(src.lastIndexOf('/') + 1);
    extractFile(service, "/artifact-details-template/" + src, dest);
  }

  private void extractFile(final WebServerService service, final String src, final String dest)
      throws IOException
  {
    // The source is read from the classpath template folder; the stream is closed quietly whether
    // or not extraction succeeds.
    InputStream is = getClass().getResourceAsStream(src);
    try {
      service.extract(dest, is);
    }
    finally {
      IOUtils.closeQuietly(is);
    }
  }

  private String getBaseDirectory() {
    return "nx-artifact-details-web-content";
  }

}
