/* Stand-in for the IQ Server client library: the REST client, making real HTTP calls with JSON bodies through
   the HttpClientBuilder of the configuration's HttpClientProvider. */
package com.telralix.insight.rm.rest;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.clm.dto.model.Resource;
import com.telralix.clm.dto.model.component.FirewallIgnorePatterns;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationData;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationResultList;
import com.telralix.clm.dto.model.component.UnquarantinedComponents;
import com.telralix.clm.dto.model.repository.migration.MigrationStatus;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Each call builds a URL from the configured server URL plus path segments and query parameters,
 * sends it through the configuration's HTTP client provider, and returns the raw body as a
 * Resource; typed calls pass that body through Jackson, which ignores unknown properties.
 */
class HttpRestClient
    implements RestClient.Base
{
  private static final ObjectMapper mapper =
      new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private static final Map<String, String[]> NO_PARAMS = Collections.emptyMap();

  private final RestClientConfiguration configuration;

  HttpRestClient(final RestClientConfiguration configuration) {
    this.configuration = configuration;
  }

  @Override
  public void validateConfiguration() throws IOException {
    send("GET", null, NO_PARAMS, "api", "v2", "validate");
  }

  @Override
  public Map<String, String> getApplications() throws IOException {
    Map<String, String> applications = new LinkedHashMap<>();
    for (JsonNode application : json("GET", null, NO_PARAMS, JsonNode.class, "api", "v2", "applications")
        .path("applications")) {
      applications.put(application.path("id").asText(), application.path("name").asText());
    }
    return applications;
  }

  @Override
  public FirewallIgnorePatterns getFirewallIgnorePatterns() throws IOException {
    return unsupportedIfNotFound(
        () -> json("GET", null, NO_PARAMS, FirewallIgnorePatterns.class, "api", "v2", "firewall", "ignorePatterns"));
  }

  @Override
  public Resource getResource(final String path, final Map<String, String[]> params) throws IOException {
    return send("GET", null, params, path.split("/"));
  }

  @Override
  public RestClient.Repository forRepository(final String instanceId, final String repositoryName) {
    return new RepositoryClient(instanceId, repositoryName);
  }

  @Override
  public RestClient.FirewallMigration forFirewallMigration() {
    return new RestClient.FirewallMigration()
    {
      @Override
      public void migrateRepositoryHistory(final String nx2InstanceId, final String nx2RepositoryId,
                                           final String instanceId, final String repositoryName) throws IOException
      {
        send("POST", null, Map.of("nx2InstanceId", new String[]{nx2InstanceId},
            "nx2RepositoryId", new String[]{nx2RepositoryId}),
            "api", "v2", "firewall", "migration", instanceId, repositoryName);
      }

      @Override
      public MigrationStatus getRepositoryMigrationState(final String instanceId, final String repositoryName)
          throws IOException
      {
        return json("GET", null, NO_PARAMS, MigrationStatus.class,
            "api", "v2", "firewall", "migration", instanceId, repositoryName);
      }
    };
  }

  private class RepositoryClient
      implements RestClient.Repository
  {
    private final String instanceId;

    private final String repositoryName;

    RepositoryClient(final String instanceId, final String repositoryName) {
      this.instanceId = instanceId;
      this.repositoryName = repositoryName;
    }

    /**
     * Puts the repository prefix in front of the given segments, so path("quarantine", "true")
     * gives api/v2/firewall/repositories/{instanceId}/{repositoryName}/quarantine/true.
     */
    private String[] path(final String... segments) {
      List<String> path = new ArrayList<>(
          Arrays.asList("api", "v2", "firewall", "repositories", instanceId, repositoryName));
      path.addAll(Arrays.asList(segments));
      return path.toArray(new String[0]);
    }

    @Override
    public void setEnabled(final boolean enabled) throws IOException {
      send("PUT", null, NO_PARAMS, path("audit", Boolean.toString(enabled)));
    }

    @Override
    public void setQuarantine(final boolean enabled) throws IOException {
      send("PUT", null, NO_PARAMS, path("quarantine", Boolean.toString(enabled)));
    }

    @Override
    public RepositoryComponentEvaluationResultList evaluateComponents(
        final List<RepositoryComponentEvaluationData> components, final String reason) throws IOException
    {
      return json("POST", components, Map.of("reason", new String[]{reason}),
          RepositoryComponentEvaluationResultList.class, path("evaluate"));
    }

    @Override
    public void removeComponent(final String pathname) throws IOException {
      send("DELETE", null, Map.of("pathname", new String[]{pathname}), path("components"));
    }

    @Override
    public UnquarantinedComponents getUnquarantinedComponents(final long since) throws IOException {
      return unsupportedIfNotFound(() -> json("GET", null, Map.of("since", new String[]{Long.toString(since)}),
          UnquarantinedComponents.class, path("unquarantined")));
    }
  }

  private interface Call<T>
  {
    T call() throws IOException;
  }

  /** An IQ Server that does not know the call answers 404. */
  private static <T> T unsupportedIfNotFound(final Call<T> call) throws IOException {
    // Only a 404 becomes UnsupportedOperationException; any other status, and any IOException that
    // is no HttpResponseException, passes up unchanged.
    try {
      return call.call();
    }
    catch (HttpResponseException e) {
      if (e.getStatusCode() == 404) {
        throw new UnsupportedOperationException("IQ Server does not support this call: " + e.getMessage(), e);
      }
      throw e;
    }
  }

  private <T> T json(final String method, final Object body, final Map<String, String[]> params,
                     final Class<T> type, final String... path) throws IOException
  {
    return mapper.readValue(send(method, body, params, path).getData(), type);
  }

  private Resource send(final String method, final Object body, final Map<String, String[]> params,
                        final String... path) throws IOException
  {
    RequestBuilder request = RequestBuilder.create(method);
    try {
      URIBuilder uri = new URIBuilder(configuration.getServerUrl());
      List<String> segments = new ArrayList<>(uri.getPathSegments());
      segments.addAll(Arrays.asList(path));
      // Dropping empty segments means a server URL ending in "/" or a getResource path such as
      // "/api/v2/x" adds no empty path part.
      segments.removeIf(String::isEmpty);
      uri.setPathSegments(segments);
      params.forEach((name, values) -> Arrays.stream(values).forEach(value -> uri.addParameter(name, value)));
      request.setUri(uri.build());
    }
    catch (URISyntaxException e) {
      throw new IOException("Invalid IQ Server URL " + configuration.getServerUrl(), e);
    }
    if (body != null) {
      request.setEntity(new ByteArrayEntity(mapper.writeValueAsBytes(body), ContentType.APPLICATION_JSON));
    }
    // A client is built per request and closed together with the response by try-with-resources.
    try (CloseableHttpClient client = configuration.getHttpClientProvider().createHttpClient(configuration).build();
         CloseableHttpResponse response = client.execute(request.build())) {
      int status = response.getStatusLine().getStatusCode();
      HttpEntity entity = response.getEntity();
      byte[] data = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
      // The body is read before the status check, but on a non-2xx status it is dropped and only
      // the status code and reason phrase reach the HttpResponseException.
      if (status < 200 || status >= 300) {
        throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
      }
      Header contentType = response.getFirstHeader("Content-Type");
      return new Resource(contentType == null ? null : contentType.getValue(), data);
    }
  }
}
