/*
 * Shared base for the integration tests. Before a test class runs, it creates a temporary work
 * directory, sets nexus.work to it, starts an IqServerStub and boots a HostExample, both on port
 * 0; it closes both after the class. Subclasses get host components through host.get, add the clm
 * capability pointing at the stub, send JSON to the host over HTTP, poll for conditions, run
 * storage transactions and build interface implementations from maps. The static fields are shared
 * by every test in a class, so those tests see each other's repositories and the calls the stub
 * has recorded.
 */
package com.telralix.nexus;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import com.fasterxml.jackson.databind.ObjectMapper;
import hostexample.HostExample;
import iqserver.IqServerStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.sonatype.nexus.capability.CapabilityReference;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.capability.CapabilityType;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.transaction.UnitOfWork;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.sonatype.nexus.transaction.Transactional.operation;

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
    // Set before the host is booted, so anything that reads nexus.work during boot sees the
    // temporary directory.
    System.setProperty("nexus.work", work.toString());
    // The stub is started before the host; its real port is read back from iq.port() whenever a
    // URL is built.
    startIq(0);
    host = new HostExample().boot().serve(0);
  }

  @AfterAll
  static void shutdown() throws Exception {
    host.close();
    iq.close();
  }

  /**
   * Also restarts the stub on a remembered port after a test has closed it, replacing the shared
   * iq reference; the data path is relative, so it resolves against the working directory of the
   * test run.
   */
  protected static void startIq(final int port) throws IOException {
    iq = IqServerStub.start(port, Path.of("stubs/src/main/resources/iq-data.json"));
  }

  protected static String iqUrl() {
    return "http://127.0.0.1:" + iq.port();
  }

  /**
   * Adds the IQ Server connection (clm capability) with the stand-in's credentials.
   */
  protected static CapabilityReference configureIq() {
    // Adds an enabled clm capability with no notes; the registry validates the properties and may
    // throw instead of adding it.
    return host.get(CapabilityRegistry.class).add(CapabilityType.capabilityType("clm"), true, null,
        iqProperties("admin123"));
  }

  protected static Map<String, String> iqProperties(final String password) {
    return Map.of("url", iqUrl(), "authenticationType", "USER", "username", "admin", "password", password);
  }

  protected static HttpResponse<String> http(final String method, final String path, final String json)
      throws Exception
  {
    // A null json sends no body, but the Content-Type header is set either way.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host.port() + path))
        .header("Content-Type", "application/json")
        .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  protected static void await(final BooleanSupplier condition) throws InterruptedException {
    // Polls every 100 ms, at most 150 times (about 15 s), then checks once more so that a
    // condition that never holds fails the test instead of passing silently.
    for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
    assertTrue(condition.getAsBoolean());
  }

  /**
   * Runs the work in a storage transaction of the repository.
   */
  protected static <T> T tx(final Repository repository, final Function<StorageTx, T> work) {
    // operation.withDb binds the repository's transaction supplier, and UnitOfWork.currentTx()
    // inside the callable returns the transaction opened for this call.
    return operation.withDb(repository.facet(StorageFacet.class).txSupplier()).call(() -> work.apply(UnitOfWork.currentTx()));
  }

  /**
   * An implementation of the interface answering each method by its name from the map (null when absent).
   */
  protected static <T> T fake(final Class<T> type, final Map<String, Object> answers) {
    // Every method, including toString, equals and hashCode, returns the map's value for its name
    // with no type check; a name that is absent gives null, which throws for a method with a
    // primitive return type.
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
        (proxy, method, args) -> answers.get(method.getName())));
  }
}
