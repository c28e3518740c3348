/*
 * Tests the internal endpoints that map asset hashes to component identifiers and list versions of
 * a component. The fixtures put content into two Maven repositories, an npm repository and a raw
 * one, with repeated content so the tests can check which stored copy answers. `call` turns each
 * response into a sorted set of "source hash format:coordinates" lines, or into the status code,
 * so every assertion compares a whole answer.
 */
package com.telralix.nexus.plugins.clm;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.telralix.nexus.HostTestSupport;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.Component;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClmIdentificationTest
    extends HostTestSupport
{
  private static final String JUNIT = "{\"format\":\"maven\",\"coordinates\":{\"groupId\":\"junit\",\"artifactId\":\"junit\"," +
      "\"version\":\"4.12\",\"classifier\":\"\",\"extension\":\"jar\"}}";

  @BeforeAll
  static void assets() throws Exception {
    RepositoryManager manager = host.get(RepositoryManager.class);
    manager.createHosted("maven-a", "maven2");
    manager.createHosted("maven-b", "maven2");
    manager.createHosted("npm", "npm");
    manager.createHosted("raw", "raw");
    put("raw", "junit/junit/4.12/junit-4.12.jar", "R"); // the same name, stored first in another repository
    put("maven-b", "org/copy/copy/1.0/copy-1.0.jar", "J412"); // the oldest copy, though in the later repository
    // The pauses separate storage times. The raw jar and the first maven-b copy come before
    // maven-a's assets, and maven-b's second PUT comes after them.
    Thread.sleep(5);
    put("maven-a", "junit/junit/4.12/junit-4.12.jar", "J412");
    put("maven-a", "junit/junit/4.13/junit-4.13.jar", "J413");
    put("maven-a", "junit/junit/4.12/junit-4.12-sources.jar", "S412");
    Thread.sleep(5);
    put("maven-b", "org/copy/copy/1.0/copy-1.0.jar", "J412"); // stored again: still the oldest copy
    put("npm", "@types/node/-/node-20.1.0.tgz", "N20");
    put("npm", "@types/node/-/node-18.0.0.tgz", "N18");
    put("npm", "@other/node/-/node-9.0.0.tgz", "O9");
    Repository raw = manager.get("raw"); // a component of a format identification does not support
    // Built in a transaction with a component whose content is J413. Identifying that hash must
    // still answer the maven-a jar, not this raw component.
    tx(raw, tx -> {
      Component component = tx.createComponent(tx.findBucket(raw), "raw").name("junit").version("4.12");
      tx.saveComponent(component);
      Asset asset = tx.createAsset(tx.findBucket(raw), component).name("junit/4.12/junit.jar");
      tx.setBlob(asset, "J413".getBytes(StandardCharsets.UTF_8), "application/java-archive");
      tx.saveAsset(asset);
      return null;
    });
  }

  private static void put(final String repository, final String path, final String body) throws Exception {
    assertEquals(201, http("PUT", "/repository/" + repository + "/" + path, body).statusCode());
  }

  /**
   * Hex digest of the body's UTF-8 bytes; SHA-1 gives 40 characters, for example.
   */
  private static String hash(final HashFunction function, final String body) {
    return function.hashString(body, StandardCharsets.UTF_8).toString();
  }

  /**
   * The answer's status, or its details as "repository hash format:coordinates" lines.
   */
  private static Object call(final String method, final String path, final String json) throws Exception {
    // A non-200 answer is returned as its Integer status, so tests can compare it directly with
    // 400.
    var response = http(method, "/service/rest/internal/clm/" + path, json);
    if (response.statusCode() != 200) {
      return response.statusCode();
    }
    // The TreeSet makes the order of the JSON array irrelevant, and set equality then compares
    // contents only.
    Set<String> details = new TreeSet<>();
    for (JsonNode item : JSON.readTree(response.body())) {
      JsonNode identifier = item.get("componentIdentifier");
      // Joins the coordinate values in JSON order with ":" after the prefix "source hash format:".
      // An empty classifier gives "maven-a <hash> maven:junit:junit:4.13::jar".
      StringJoiner line = new StringJoiner(":", item.get("identificationSourceComment").asText() + " " +
          item.get("hash").asText() + " " + identifier.get("format").asText() + ":", "");
      identifier.get("coordinates").forEach(value -> line.add(value.asText()));
      details.add(line.toString());
    }
    return details;
  }

  private static Object identify(final String... hashes) throws Exception {
    // The hashes go out as a JSON array; with none, the body is "[]" and the answer is 400.
    return call("POST", "identification", JSON.writeValueAsString(List.of(hashes)));
  }

  private static Object versions(final String identifier, final String hash) throws Exception {
    // The identifier JSON is URL-encoded into the query string, and the hash parameter is added
    // only when it is given.
    return call("GET", "versions?identifier=" + URLEncoder.encode(identifier, StandardCharsets.UTF_8) +
        (hash == null ? "" : "&hash=" + hash), null);
  }

  @Test
  void identifiesStoredAssetsByHashAndListsVersions() throws Exception {
    String j412 = hash(Hashing.sha1(), "J412"), j413 = hash(Hashing.sha1(), "J413");
    // J412 is stored under two coordinates, and the maven-b copy answers because it was stored
    // first, even though its repository was created later.
    assertEquals(Set.of("maven-b " + j412 + " maven:org.copy:copy:1.0::jar", "maven-a " + j413 + " maven:junit:junit:4.13::jar"),
        identify(j412, j413));
    // SHA-256 and SHA-512 digests are accepted as well as SHA-1. A 20-character SHA-1 prefix also
    // identifies an asset, as the next assertions show.
    String n20 = hash(Hashing.sha256(), "N20"), s412 = hash(Hashing.sha512(), "S412");
    assertEquals(Set.of("npm " + n20 + " npm:@types/node:20.1.0"), identify(n20));
    assertEquals(Set.of("maven-a " + s412 + " maven:junit:junit:4.12:sources:jar"), identify(s412));
    assertEquals(Set.of("maven-a " + j413.substring(0, 20) + " maven:junit:junit:4.13::jar"), identify(j413.substring(0, 20)));

    // versions of that component only: not the sources jar, not the same name in another scope
    assertEquals(Set.of("maven-a " + j412 + " maven:junit:junit:4.12::jar", "maven-a " + j413 + " maven:junit:junit:4.13::jar"),
        versions(JUNIT, j412));
    // Every npm version of @types/node is listed with a 20-character SHA-1 prefix. The version "1"
    // in the request does not narrow the list, and @other/node is left out.
    assertEquals(Set.of("npm " + hash(Hashing.sha1(), "N20").substring(0, 20) + " npm:@types/node:20.1.0",
        "npm " + hash(Hashing.sha1(), "N18").substring(0, 20) + " npm:@types/node:18.0.0"),
        versions("{\"format\":\"npm\",\"coordinates\":{\"packageId\":\"@types/node\",\"version\":\"1\"}}", null));
  }

  @Test
  void emptyUnknownAndInvalidRequests() throws Exception {
    // An empty hash list, a missing body and a versions call without an identifier are all
    // rejected with 400.
    assertEquals(400, identify());
    assertEquals(400, call("POST", "identification", null));
    assertEquals(400, call("GET", "versions", null));
    // A well-formed hash that matches nothing answers an empty set, not an error.
    assertEquals(Set.of(), identify(hash(Hashing.sha1(), "nothing")));
    // Uppercase hex, non-hex text, a three-character hex string and a 32-character MD5 digest are
    // all refused.
    assertEquals(400, identify(hash(Hashing.sha1(), "J412").toUpperCase()));
    assertEquals(400, identify("xyz"));
    assertEquals(400, identify("abc"));
    assertEquals(400, identify(hash(Hashing.md5(), "J412")));
    // Broken JSON, Maven coordinates missing fields and an unsupported format each answer 400.
    assertEquals(400, versions("{bad", null));
    assertEquals(400, versions("{\"format\":\"maven\",\"coordinates\":{\"groupId\":\"junit\"}}", null));
    assertEquals(400, versions("{\"format\":\"docker\",\"coordinates\":{\"name\":\"x\"}}", null));
  }
}
