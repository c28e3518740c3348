/* Stand-in for the health-check data server (RHC) the plug-in's InsightServiceImpl asks for GAV
   details: GET /gav/{groupId}/{artifactId}/{version} with an X-Nexus-ID header answers that GAV's
   entry of a JSON data file (an array of GAVDetails objects), 404 for an unknown GAV, 400 for any
   other request. Listens on 127.0.0.1, port from -Drhc.port (0: any free port), data file from
   -Drhc.data (default: the sample rhcserver/gav-details.json shipped with the stubs). */
package rhcserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RhcServer
{
  public static void main(final String[] args) throws IOException {
    HttpServer server = start(Integer.getInteger("rhc.port", 0), System.getProperty("rhc.data"));
    System.out.println("RHC stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }

  /**
   * @param dataPath the JSON data file, or null for the shipped sample
   */
  public static HttpServer start(final int port, final String dataPath) throws IOException {
    ObjectMapper mapper = new ObjectMapper();
    Map<String, JsonNode> details = new HashMap<>();
    try (InputStream in = dataPath != null ? new FileInputStream(dataPath) : RhcServer.class.getResourceAsStream("gav-details.json")) {
      for (JsonNode node : mapper.readTree(in)) {
        details.put(node.path("groupId").asText() + ":" + node.path("artifactId").asText() + ":" + node.path("version").asText(), node);
      }
    }
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      String[] parts = exchange.getRequestURI().getPath().split("/");
      if (!"GET".equals(exchange.getRequestMethod()) || parts.length != 5 || !parts[0].isEmpty() || !"gav".equals(parts[1])) {
        send(exchange, 400, "text/plain", "Unknown request " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
      }
      else if (exchange.getRequestHeaders().getFirst("X-Nexus-ID") == null) {
        send(exchange, 400, "text/plain", "Missing X-Nexus-ID header");
      }
      else {
        String gav = parts[2] + ":" + parts[3] + ":" + parts[4];
        JsonNode node = details.get(gav);
        if (node == null) {
          send(exchange, 404, "text/plain", "Unknown GAV " + gav);
        }
        else {
          send(exchange, 200, "application/json", mapper.writeValueAsString(node));
        }
      }
    });
    server.start();
    return server;
  }

  private static void send(final HttpExchange exchange, final int status, final String type, final String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
