package com.telralix.nexus;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import hostexample.HostExample;
import iqserver.IqServerStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.sonatype.nexus.capability.CapabilityReference;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.capability.CapabilityType;

/**
 * Boots the plug-in in the host example (as the program joins it) beside an IQ Server stand-in, once per test class.
 */
public abstract class HostTestSupport
{
  protected static final ObjectMapper JSON = new ObjectMapper();

  protected static Path work;

  protected static HostExample host;

  protected static IqServerStub iq;

  @BeforeAll
  static void boot() throws Exception {
    work = Files.createTempDirectory("nexus-work");
    System.setProperty("nexus.work", work.toString());
    iq = IqServerStub.start(0, Path.of("stubs/src/main/resources/iq-data.json"));
    host = new HostExample().boot().serve(0);
  }

  @AfterAll
  static void shutdown() throws Exception {
    host.close();
    iq.close();
  }

  protected static String iqUrl() {
    return "http://127.0.0.1:" + iq.port();
  }

  /**
   * Adds the IQ Server connection (clm capability) with the stand-in's credentials.
   */
  protected static CapabilityReference configureIq() {
    return host.get(CapabilityRegistry.class).add(CapabilityType.capabilityType("clm"), true, null,
        Map.of("url", iqUrl(), "authenticationType", "USER", "username", "admin", "password", "admin123"));
  }

  protected static HttpResponse<String> http(final String method, final String path, final String json)
      throws Exception
  {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host.port() + path))
        .header("Content-Type", "application/json")
        .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
