/* Stand-in for IQ Server: a small HTTP server on loopback that checks Basic credentials, holds applications,
   ignore patterns and a policy read from a JSON data file, registers repositories with their audit and quarantine
   flags, evaluates components against the policy, records releases (POST /admin/release), runs repository-history
   migrations, serves files for the /healthcheck/clm proxy and records every API call (GET /admin/calls).
   Run: java iqserver.IqServerStub with -Diq.port (default 8070) and -Diq.data (default the shipped iq-data.json). */
package iqserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class IqServerStub
    implements AutoCloseable
{
  static class Data
  {
    public String username;

    public String password;

    public List<Map<String, String>> applications = new ArrayList<>();

    public Map<String, List<String>> ignorePatterns = new HashMap<>();

    public List<PolicyEntry> policy = new ArrayList<>();

    /** Repositories IQ Server already knows, e.g. from a Nexus 2 instance, as migration sources. */
    public List<Repo> repositories = new ArrayList<>();

    public Map<String, FileEntry> files = new HashMap<>();
  }

  /** A policy violation: a component by sha1, or by format and (a subset of its) coordinates. */
  static class PolicyEntry
  {
    public String sha1;

    public String format;

    public Map<String, String> coordinates;
  }

  static class FileEntry
  {
    public String contentType;

    public String content;
  }

  static class Repo
  {
    public String instanceId;

    public String repositoryName;

    public boolean audit;

    public boolean quarantine;

    /** pathname -> evaluated component */
    public Map<String, Evaluated> components = new LinkedHashMap<>();

    /** pathname -> release time (millis) */
    public Map<String, Long> releases = new LinkedHashMap<>();
  }

  static class Evaluated
  {
    public String hash;

    public boolean quarantined;
  }

  record Reply(int status, String contentType, byte[] data) { }

  private static final ObjectMapper mapper =
      new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private final Data data;

  private final Map<String, Repo> repositories = new LinkedHashMap<>();

  /** key -> state; RUNNING turns COMPLETED after it was polled once */
  private final Map<String, String> migrations = new HashMap<>();

  private final List<Map<String, Object>> calls = new ArrayList<>();

  private final HttpServer server;

  private IqServerStub(final int port, final Data data) throws IOException {
    this.data = data;
    data.repositories.forEach(repo -> repositories.put(key(repo.instanceId, repo.repositoryName), repo));
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static IqServerStub start(final int port, final Path data) throws IOException {
    return new IqServerStub(port, mapper.readValue(data.toFile(), Data.class));
  }

  public static void main(final String[] args) throws IOException {
    String file = System.getProperty("iq.data");
    Data data;
    try (InputStream in = file != null ? Files.newInputStream(Path.of(file))
        : IqServerStub.class.getResourceAsStream("/iq-data.json")) {
      data = mapper.readValue(in, Data.class);
    }
    IqServerStub stub = new IqServerStub(Integer.getInteger("iq.port", 8070), data);
    System.out.println("IQ Server stand-in listening on http://127.0.0.1:" + stub.port());
  }

  public int port() {
    return server.getAddress().getPort();
  }

  /** The recorded API calls: method, path, query, body, status. */
  public synchronized List<Map<String, Object>> calls() {
    return new ArrayList<>(calls);
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private static String key(final String instanceId, final String repositoryName) {
    return instanceId + "/" + repositoryName;
  }

  private synchronized void handle(final HttpExchange exchange) throws IOException {
    String rawPath = exchange.getRequestURI().getRawPath();
    String[] path = Arrays.stream(rawPath.split("/")).filter(s -> !s.isEmpty())
        .map(s -> URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8)).toArray(String[]::new);
    Map<String, String> query = new LinkedHashMap<>();
    String rawQuery = exchange.getRequestURI().getRawQuery();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        String[] nameValue = pair.split("=", 2);
        query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
            nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
      }
    }
    String method = exchange.getRequestMethod();
    byte[] body = exchange.getRequestBody().readAllBytes();
    Reply reply;
    try {
      reply = route(exchange, method, path, query, body);
    }
    catch (Exception e) {
      reply = status(400, e.toString());
    }
    if (path.length == 0 || !path[0].equals("admin")) {
      Map<String, Object> call = new LinkedHashMap<>();
      call.put("method", method);
      call.put("path", String.join("/", path));
      call.put("query", query);
      call.put("body", new String(body, StandardCharsets.UTF_8));
      call.put("status", reply.status());
      calls.add(call);
    }
    if (reply.status() == 401) {
      exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"IQ Server\"");
    }
    exchange.getResponseHeaders().set("Content-Type", reply.contentType());
    exchange.sendResponseHeaders(reply.status(), reply.data().length == 0 ? -1 : reply.data().length);
    exchange.getResponseBody().write(reply.data());
    exchange.close();
  }

  private static boolean is(final String[] path, final String... prefix) {
    return path.length >= prefix.length && Arrays.equals(Arrays.copyOf(path, prefix.length), prefix);
  }

  private Reply route(final HttpExchange exchange, final String method, final String[] path,
                      final Map<String, String> query, final byte[] body) throws IOException
  {
    // The /admin/calls and /admin/release routes belong to this stub, not to the real server's
    // API. They are matched before the credential check, so they answer without an Authorization
    // header.
    if (is(path, "admin", "calls") && method.equals("GET")) {
      return json(calls);
    }
    if (is(path, "admin", "release") && method.equals("POST")) {
      return release(query);
    }
    String credentials = data.username + ":" + data.password;
    if (!("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
        .equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      return status(401, "Unauthorized");
    }
    if (is(path, "api", "v2", "validate") && method.equals("GET")) {
      return json(Map.of("valid", true));
    }
    if (is(path, "api", "v2", "applications") && method.equals("GET")) {
      return json(Map.of("applications", data.applications));
    }
    if (is(path, "api", "v2", "firewall", "ignorePatterns") && method.equals("GET")) {
      return json(Map.of("regexpsByRepositoryFormat", data.ignorePatterns));
    }
    if (is(path, "api", "v2", "firewall", "migration") && path.length == 6) {
      return migration(method, path[4], path[5], query);
    }
    if (is(path, "api", "v2", "firewall", "repositories") && path.length >= 7) {
      return repository(method, path, query, body);
    }
    FileEntry file = data.files.get(String.join("/", path));
    if (file != null && method.equals("GET")) {
      return new Reply(200, file.contentType, file.content.getBytes(StandardCharsets.UTF_8));
    }
    return status(404, "Not Found");
  }

  private Reply repository(final String method, final String[] path, final Map<String, String> query,
                           final byte[] body) throws IOException
  {
    String key = key(path[4], path[5]);
    String operation = path[6];
    if (operation.equals("audit") && path.length == 8 && method.equals("PUT")) {
      register(path[4], path[5]).audit = Boolean.parseBoolean(path[7]);
      return status(204, "");
    }
    Repo repo = repositories.get(key);
    if (repo == null) {
      return status(404, "Repository not registered: " + key);
    }
    if (operation.equals("quarantine") && path.length == 8 && method.equals("PUT")) {
      repo.quarantine = Boolean.parseBoolean(path[7]);
      return status(204, "");
    }
    if (operation.equals("evaluate") && method.equals("POST")) {
      List<Map<String, Object>> results = new ArrayList<>();
      for (JsonNode component : mapper.readTree(body)) {
        String pathname = component.path("pathname").asText();
        Evaluated evaluated = new Evaluated();
        evaluated.hash = component.path("hash").asText(null);
        evaluated.quarantined = repo.quarantine && !repo.releases.containsKey(pathname)
            && violates(evaluated.hash, component.path("componentIdentifier"));
        repo.components.put(pathname, evaluated);
        results.add(Map.of("pathname", pathname, "quarantine", evaluated.quarantined));
      }
      return json(Map.of("results", results));
    }
    if (operation.equals("components") && method.equals("DELETE")) {
      repo.components.remove(query.get("pathname"));
      return status(204, "");
    }
    if (operation.equals("unquarantined") && method.equals("GET")) {
      long since = Long.parseLong(query.get("since"));
      return json(Map.of("pathnames", repo.releases.entrySet().stream().filter(e -> e.getValue() >= since)
          .map(Map.Entry::getKey).collect(Collectors.toList())));
    }
    return status(404, "Not Found");
  }

  /**
   * In this stub a policy violation is only an exact match on one entry of the data file, either
   * by sha1 or by format plus every coordinate that entry lists. The real server evaluates the
   * conditions of its policies instead.
   */
  private boolean violates(final String hash, final JsonNode identifier) {
    for (PolicyEntry entry : data.policy) {
      if (entry.sha1 != null ? entry.sha1.equalsIgnoreCase(hash)
          : entry.format.equals(identifier.path("format").asText())
            && entry.coordinates.entrySet().stream().allMatch(
              c -> Objects.equals(c.getValue(), identifier.path("coordinates").path(c.getKey()).asText(null)))) {
        return true;
      }
    }
    return false;
  }

  private Repo register(final String instanceId, final String repositoryName) {
    Repo repo = repositories.computeIfAbsent(key(instanceId, repositoryName), k -> new Repo());
    repo.instanceId = instanceId;
    repo.repositoryName = repositoryName;
    return repo;
  }

  /** Clones the history of the Nexus 2 repository; FAILED when IQ Server does not know it. */
  private Reply migration(final String method, final String instanceId, final String repositoryName,
                          final Map<String, String> query) throws IOException
  {
    String key = key(instanceId, repositoryName);
    if (method.equals("POST")) {
      Repo source = repositories.get(key(query.get("nx2InstanceId"), query.get("nx2RepositoryId")));
      if (source == null) {
        migrations.put(key, "FAILED");
      }
      else {
        Repo target = register(instanceId, repositoryName);
        target.audit = source.audit;
        target.quarantine = source.quarantine;
        target.components.putAll(source.components);
        target.releases.putAll(source.releases);
        migrations.put(key, "RUNNING");
      }
      return status(204, "");
    }
    String state = migrations.get(key);
    if (state == null) {
      return status(404, "No migration for " + key);
    }
    if (state.equals("RUNNING")) {
      migrations.put(key, "COMPLETED");
    }
    return json(Map.of("state", state));
  }

  /** Releases a quarantined component: ?repository=&pathname=[&instanceId=] */
  private Reply release(final Map<String, String> query) {
    boolean released = false;
    for (Repo repo : repositories.values()) {
      Evaluated component = repo.components.get(query.get("pathname"));
      if (repo.repositoryName.equals(query.get("repository")) && component != null && component.quarantined
          && (query.get("instanceId") == null || repo.instanceId.equals(query.get("instanceId")))) {
        component.quarantined = false;
        repo.releases.put(query.get("pathname"), System.currentTimeMillis());
        released = true;
      }
    }
    return released ? status(204, "") : status(404, "No quarantined component " + query.get("pathname"));
  }

  private static Reply json(final Object value) throws IOException {
    return new Reply(200, "application/json", mapper.writeValueAsBytes(value));
  }

  private static Reply status(final int status, final String message) {
    return new Reply(status, "text/plain", message.getBytes(StandardCharsets.UTF_8));
  }
}
