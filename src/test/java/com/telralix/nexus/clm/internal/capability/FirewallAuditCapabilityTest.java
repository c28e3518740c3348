/*
 * Runs the firewall.audit capability end to end against the IqServerStub. activate adds the
 * capability, then calls onActivate itself and marks the reference active through
 * CapabilityTestAccess; updates and passivation are driven the same way. The tests read what
 * reached IQ from the stub's recorded calls, filtered by path suffix and, for evaluations, by the
 * reason query parameter. They also check stored assets and the repository's firewall attributes.
 * The audit batch size is set to 2 for the whole class, so five audited jars need three batches.
 */
package com.telralix.nexus.clm.internal.capability;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.hash.Hashing;
import com.telralix.nexus.HostTestSupport;
import com.telralix.nexus.clm.FirewallAuditCapabilityConfiguration;
import com.telralix.nexus.clm.internal.AssetUtil;
import com.telralix.nexus.clm.internal.FirewallTaskManager;
import com.telralix.nexus.clm.internal.IsAssetAuditable;
import com.telralix.nexus.clm.internal.QuarantineStatus;
import com.telralix.nexus.clm.internal.QuarantineStatusUtil;
import com.telralix.nexus.clm.internal.RepositoryAttributeStorage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.capability.CapabilityReference;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.capability.CapabilityTestAccess;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.attributes.AttributesFacet;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.storage.Asset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The firewall.audit capability waits for a valid license in the host, so its lifecycle methods are called here
 * from behind that check, on the capability the registry made, against the IQ Server stand-in.
 */
class FirewallAuditCapabilityTest
    extends HostTestSupport
{
  /**
   * Downloaded only after quarantine is on, and then answered with 403.
   */
  static final String BAD = "commons-collections/commons-collections/3.2.1/commons-collections-3.2.1.jar";

  /**
   * Same coordinates with a -sources suffix, downloaded before activation so it is stored before
   * quarantine begins.
   */
  static final String OLD_BAD = BAD.replace(".jar", "-sources.jar");

  /**
   * Still served normally while quarantine is on.
   */
  static final String GOOD = "commons-lang/commons-lang/2.6/commons-lang-2.6.jar";

  static Path remote;

  @BeforeAll
  static void setUp() throws Exception {
    // Set before any capability in this class starts, and cleared after the class so other test
    // classes see the default.
    System.setProperty("nexus.firewall.audit.batchSize", "2");
    configureIq();
    remote = Files.createTempDirectory("remote");
    // Each remote file contains its own path as text, so a response body equal to the path shows
    // which file was served.
    for (String path : List.of(BAD, OLD_BAD, GOOD, a(1), a(2), a(3), a(4), "org/a/a1/1.0/a1-1.0.pom",
        "pkg/-/pkg-1.0.tgz", "pkg/-/pkg-1.0.json")) {
      Files.createDirectories(remote.resolve(path).getParent());
      Files.writeString(remote.resolve(path), path);
    }
  }

  @AfterAll
  static void clearBatchSize() {
    System.clearProperty("nexus.firewall.audit.batchSize");
  }

  @Test
  void auditAndQuarantineOfAProxyRepository() throws Exception {
    Repository repository = host.get(RepositoryManager.class).createProxy("central", "maven2", remote);
    // Stored before activation, so these are what the initial audit finds; GOOD and BAD are not
    // downloaded yet.
    for (String path : List.of(OLD_BAD, a(1), a(2), a(3), a(4), "org/a/a1/1.0/a1-1.0.pom")) {
      assertEquals(200, get("central", path).statusCode());
    }
    CapabilityReference reference = activate("central", true);
    // Activation must tell IQ once each that audit and quarantine are on.
    await(() -> calls("central/audit/true").size() == 1 && calls("central/quarantine/true").size() == 1);

    // the activation event started the audit: pages of 2, batches of at most 2 sent, assets stamped
    await(() -> !host.get(FirewallTaskManager.class).isAuditRunning("central")
        && firewall(repository).get("auditTimestamp") == null);
    List<JsonNode> batches = evaluations("central", "initial_audit");
    // Five jars in batches of at most two make three batches (2, 2 and 1); the pom is never sent,
    // and its asset is the only one left without an audit timestamp.
    assertEquals(3, batches.size());
    assertTrue(batches.stream().allMatch(batch -> batch.size() <= 2));
    assertEquals(List.of(OLD_BAD, a(1), a(2), a(3), a(4)), paths(batches).stream().sorted().toList());
    assertTrue(assets(repository).stream().allMatch(asset -> AssetUtil.hasAuditTimestamp(asset)
        == !asset.name().endsWith(".pom")));
    assertTrue(reference.status().contains("Audit is active for the repository."));

    Thread.sleep(1100); // quarantine checks components stored 1 s or more after it was enabled
    HttpResponse<String> denied = get("central", BAD);
    assertEquals(403, denied.statusCode());
    assertEquals("Requested item is quarantined", denied.body());
    assertEquals(GOOD, get("central", GOOD).body());
    assertEquals(OLD_BAD, get("central", OLD_BAD).body()); // stored before quarantine: always served

    // released at IQ; the last release update was over a minute ago, so the next download asks IQ again
    assertEquals(204, iqAdmin("/admin/release?repository=central&pathname=" + BAD));
    // Moves the last update 120 000 ms into the past, so the download below has to ask IQ about
    // released components.
    host.get(RepositoryAttributeStorage.class)
        .setQuarantineLastUpdateTimestamp("central", System.currentTimeMillis() - 120_000);
    assertEquals(BAD, get("central", BAD).body());
    // Exactly one query for released components is expected.
    assertEquals(1, calls("central/unquarantined").size());
  }

  @Test
  void assetEventsRenamePassivateAndRemove() throws Exception {
    RepositoryManager manager = host.get(RepositoryManager.class);
    Repository r1 = manager.createProxy("r1", "maven2", remote);
    Repository r2 = manager.createProxy("r2", "maven2", remote);
    // Quarantine is off, so only audit/true is expected for r1.
    CapabilityReference reference = activate("r1", false);
    FirewallAuditCapability capability = reference.capabilityAs(FirewallAuditCapability.class);
    await(() -> calls("r1/audit/true").size() == 1);

    assertEquals(200, get("r1", a(1)).statusCode());
    assertEquals(200, get("r1", a(2)).statusCode());
    // Downloads made after activation are evaluated with reason component_evaluation.
    await(() -> paths(evaluations("r1", "component_evaluation")).containsAll(List.of(a(1), a(2))));
    assertEquals(204, http("DELETE", "/repository/r1/" + a(1), null).statusCode());
    // Deleting through HTTP must reach IQ as a component removal carrying that pathname.
    await(() -> calls("r1/components").stream()
        .anyMatch(call -> a(1).equals(((Map<?, ?>) call.get("query")).get("pathname"))));

    // new content: the stored verdict is cleared at once, then evaluated again with its new SHA-1
    tx(r1, tx -> {
      // Sets DENY and replaces the content in the same transaction; saving the new blob is
      // expected to clear the stored verdict.
      Asset asset = tx.findAssetWithProperty("name", a(2), tx.findBucket(r1));
      host.get(QuarantineStatusUtil.class).setQuarantineStatus(asset, QuarantineStatus.DENY);
      tx.setBlob(asset, "changed".getBytes(StandardCharsets.UTF_8), "application/java-archive");
      tx.saveAsset(asset);
      return null;
    });
    // Checked right after the transaction, with no waiting.
    assertNotEquals(QuarantineStatus.DENY.name(), tx(r1, tx -> AssetUtil.getFirewallAttributes(
        tx.findAssetWithProperty("name", a(2), tx.findBucket(r1))).get(QuarantineStatusUtil.QUARANTINED_STATUS)));
    // SHA-1 of the new bytes, matched against the hash of the first component in any evaluation
    // batch.
    String sha1 = Hashing.sha1().hashString("changed", StandardCharsets.UTF_8).toString();
    await(() -> evaluations("r1", "component_evaluation").stream()
        .anyMatch(batch -> sha1.equals(batch.get(0).get("hash").asText())));

    // rename: the old repository is passivated, the new one activated
    FirewallAuditCapabilityConfiguration config = new FirewallAuditCapabilityConfiguration(
        Map.of("repository", "r2", "quarantine", "false"));
    // The new config is stored on the reference as well as passed to onUpdate, keeping the two in
    // step.
    CapabilityTestAccess.setConfig(reference, config);
    capability.onUpdate(config);
    await(() -> calls("r1/audit/false").size() == 1 && calls("r2/audit/true").size() == 1);
    RepositoryAttributeStorage storage = host.get(RepositoryAttributeStorage.class);
    // The capability now reports r2 as its repository.
    assertEquals("r2", capability.getCurrentRepositoryName());
    assertFalse(storage.getAuditEnabled("r1"));
    assertTrue(storage.getAuditEnabled("r2"));

    // quarantine turned on
    config = new FirewallAuditCapabilityConfiguration(Map.of("repository", "r2", "quarantine", "true"));
    CapabilityTestAccess.setConfig(reference, config);
    capability.onUpdate(config);
    await(() -> calls("r2/quarantine/true").size() == 1);
    // Turning quarantine on records an enabled time for r2.
    assertTrue(storage.getQuarantineEnabledTime("r2") != null);

    // Passivating turns audit off at IQ and in storage but leaves the firewall attributes; only
    // removing the capability clears them.
    capability.onPassivate(config);
    CapabilityTestAccess.setActive(reference, false);
    await(() -> calls("r2/audit/false").size() == 1);
    assertFalse(storage.getAuditEnabled("r2"));
    assertFalse(firewall(r2).backing().isEmpty());
    host.get(CapabilityRegistry.class).remove(reference.context().id());
    assertTrue(firewall(r2).backing().isEmpty());
  }

  @Test
  void ignorePatternsFromIqServer() throws Exception {
    host.get(RepositoryManager.class).createProxy("npmjs", "npm", remote);
    activate("npmjs", true);
    await(() -> calls("firewall/ignorePatterns").size() == 1);
    host.get(IsAssetAuditable.class).updateIgnorePatterns(); // waits for the running fetch (IQ is not asked again)
    Thread.sleep(1100);
    assertEquals(200, get("npmjs", "pkg/-/pkg-1.0.json").statusCode()); // npm pattern from IQ: not audited
    assertEquals(200, get("npmjs", "pkg/-/pkg-1.0.tgz").statusCode());
    // Only the tgz is evaluated; the json matches a pattern IQ returned.
    assertEquals(List.of("pkg/-/pkg-1.0.tgz"), paths(evaluations("npmjs", "component_evaluation")));
  }

  static String a(final int i) {
    // For example, a(3) gives org/a/a3/1.0/a3-1.0.jar.
    return "org/a/a" + i + "/1.0/a" + i + "-1.0.jar";
  }

  static CapabilityReference activate(final String repository, final boolean quarantine) throws Exception {
    CapabilityReference reference = host.get(CapabilityRegistry.class).add(FirewallAuditCapabilityDescriptor.TYPE,
        true, null, Map.of("repository", repository, "quarantine", String.valueOf(quarantine)));
    // Right after it is added, the capability is inactive and its state names the license wait,
    // which is the starting point for calling onActivate by hand.
    assertFalse(reference.context().isActive());
    assertTrue(reference.context().stateDescription().startsWith("Waiting for: a valid license"));
    FirewallAuditCapability capability = reference.capabilityAs(FirewallAuditCapability.class);
    // onActivate runs with the capability's own config, and then the reference is marked active.
    capability.onActivate(capability.getConfig());
    CapabilityTestAccess.setActive(reference, true);
    return reference;
  }

  static HttpResponse<String> get(final String repository, final String path) throws Exception {
    return http("GET", "/repository/" + repository + "/" + path, null);
  }

  static int iqAdmin(final String path) throws Exception {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(iqUrl() + path))
        .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
  }

  static List<Map<String, Object>> calls(final String path) {
    // Matches by path suffix across every call this stub has recorded, so the counts include calls
    // made by earlier tests of the class.
    return iq.calls().stream().filter(call -> ((String) call.get("path")).endsWith(path)).toList();
  }

  static List<JsonNode> evaluations(final String repository, final String reason) {
    List<JsonNode> batches = new ArrayList<>();
    // Keeps only the repository's /evaluate calls whose reason query parameter matches, and parses
    // each body as one JSON batch.
    for (Map<String, Object> call : calls(repository + "/evaluate")) {
      if (reason.equals(((Map<?, ?>) call.get("query")).get("reason"))) {
        try {
          batches.add(JSON.readTree((String) call.get("body")));
        }
        catch (Exception e) {
          // A body that does not parse fails the test at once, with the parse error as the cause.
          throw new IllegalStateException(e);
        }
      }
    }
    return batches;
  }

  static List<String> paths(final List<JsonNode> batches) {
    List<String> paths = new ArrayList<>();
    // Flattens the batches in order, taking each component's pathname.
    batches.forEach(batch -> batch.forEach(component -> paths.add(component.get("pathname").asText())));
    return paths;
  }

  static NestedAttributesMap firewall(final Repository repository) {
    // The firewall child of the repository attributes; backing() exposes the underlying map, which
    // the tests check for emptiness.
    return repository.facet(AttributesFacet.class).getAttributes().child("firewall");
  }

  static List<Asset> assets(final Repository repository) {
    // Browses inside a transaction and copies the assets into a list before the transaction ends.
    return tx(repository, tx -> {
      List<Asset> assets = new ArrayList<>();
      tx.browseAssets(tx.findBucket(repository)).forEach(assets::add);
      return assets;
    });
  }
}
