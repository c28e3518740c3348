/*
 * Drives the firewall migration helper end to end against the host and a configured IQ connection.
 * It covers checking the connection, creating a disabled firewall capability from migration
 * attributes, and copying repository and asset attributes into "firewall" maps. It also covers
 * cloning history and then activating the capability. The IQ capability and the helper are statics
 * set once before all tests, so every test shares one IQ configuration. The connection test
 * changes the capability's url and writes the working url back before it ends. Helpers look up
 * firewall capabilities by repository name, read stored firewall attributes, and create hosted
 * repositories whose files contain their own paths.
 */
package com.telralix.nexus.clm.internal.migration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.telralix.nexus.HostTestSupport;
import com.telralix.nexus.clm.internal.AssetUtil;
import com.telralix.nexus.clm.internal.IsAssetAuditable;
import com.telralix.nexus.clm.migration.FirewallMigrationHelper;
import com.telralix.nexus.clm.migration.FirewallMigrationHelper.State;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.capability.CapabilityReference;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.attributes.AttributesFacet;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.ViewFacet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder.capabilities;
import static org.sonatype.nexus.capability.CapabilityType.capabilityType;

class FirewallMigrationHelperImplTest
    extends HostTestSupport
{
  /**
   * JAR and NEW_JAR are jar paths the tests expect to be auditable. POM is one they expect the
   * helper to skip.
   */
  private static final String JAR = "org/x/a/1.0/a-1.0.jar", NEW_JAR = "org/x/b/1.0/b-1.0.jar",
      POM = "org/x/a/1.0/a-1.0.pom";

  private static CapabilityReference clm;

  private static FirewallMigrationHelper helper;

  @BeforeAll
  static void connect() {
    // The reference is kept so a test can rewrite the capability's properties, such as its url,
    // through the registry.
    clm = configureIq();
    helper = host.get(FirewallMigrationHelper.class);
  }

  @Test
  void verifyConnectionNeedsIqAndRefreshesIgnorePatterns() throws Exception {
    Repository npm = hosted("npm-hosted", "npm", "pkg/-/pkg-1.0.json");
    // npm metadata counts as auditable until ignore patterns from IQ have been loaded.
    Asset metadata = tx(npm, tx -> tx.findAssetWithProperty("name", "pkg/-/pkg-1.0.json", tx.findBucket(npm)));
    IsAssetAuditable auditable = host.get(IsAssetAuditable.class);
    assertTrue(auditable.test(metadata));

    int down;
    // Binding to port 0 takes a free port, and closing the socket leaves nothing listening there,
    // so connections to that port are refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      down = socket.getLocalPort();
    }
    CapabilityRegistry registry = host.get(CapabilityRegistry.class);
    // The existing properties are copied so that only the url changes; passing true keeps the
    // capability enabled.
    Map<String, String> properties = new HashMap<>(clm.context().properties());
    properties.put("url", "http://127.0.0.1:" + down);
    registry.update(clm.context().id(), true, null, properties);
    IOException e = assertThrows(IOException.class, helper::verifyConnection);
    // The message has to start with the unreachable url. The auditable check does not change,
    // because no ignore patterns could be fetched.
    assertTrue(e.getMessage().startsWith("Cannot contact IQ Server at http://127.0.0.1:" + down + ": "), e.getMessage());
    assertTrue(auditable.test(metadata));

    // Writing back the working url also restores the shared capability for the other tests. The
    // successful verify then pulls the npm ignore pattern, so the metadata stops being auditable.
    properties.put("url", iqUrl());
    registry.update(clm.context().id(), true, null, properties);
    helper.verifyConnection();
    assertFalse(auditable.test(metadata), "npm ignore pattern from IQ applies");
  }

  @Test
  void migratesRepositoryAndAssetsThenActivates() throws Exception {
    Repository central = hosted("central", "maven2", JAR, NEW_JAR, POM);
    // The migration map uses dotted keys and Boolean or Long values. After ingestion they appear
    // as camel-case keys with string values, so 1500L becomes "1500".
    Map<String, Object> nx2 = Map.of("audit.enabled", true, "nx2InstanceId", "nexus2-instance",
        "nx2RepositoryId", "central", "audit.timestamp", 1500L, "quarantine.enabled.timestamp", 1600L);

    // The capability starts disabled and is only enabled by `activateFirewallCapability` further
    // down.
    helper.createFirewallCapability(central, nx2);
    CapabilityReference firewall = firewall("central").get(0);
    assertFalse(firewall.context().isEnabled());
    assertEquals("Migrated from nexus2-instance:central", firewall.context().notes());
    assertEquals("true", firewall.context().properties().get("quarantine"));

    // Ingesting inside `modifyAttributes` is what stores the "firewall" child on the repository's
    // attributes.
    central.facet(AttributesFacet.class).modifyAttributes(a -> helper.ingestRepositoryAttributes("central", a, nx2));
    assertEquals(Map.of("nx2InstanceId", "nexus2-instance", "nx2RepositoryId", "central", "auditEnabled", "true",
        "auditTimestamp", "1500", "quarantineEnabledTimestamp", "1600"), firewallAttributes(central).backing());

    Map<String, Object> asset = Map.of("audit.timestamp", "1700", "quarantine.status", "DENY");
    // Both assets are changed and saved in one transaction. Only the jar gains attributes, because
    // the pom is not auditable.
    tx(central, tx -> {
      for (String path : List.of(JAR, POM)) {
        Asset a = tx.findAssetWithProperty("name", path, tx.findBucket(central));
        helper.ingestAssetAttributes(a, asset);
        tx.saveAsset(a);
      }
      return null;
    });
    assertEquals(Map.of("auditAssetTimestamp", "1700", "quarantine-status", "DENY"), firewall(central, JAR).backing());
    assertTrue(firewall(central, POM).backing().isEmpty(), "not auditable: nothing ingested");

    helper.cloneRepositoryHistory(central);
    // The test expects the first state query after cloning to report RUNNING and the next one
    // COMPLETED.
    assertEquals(State.RUNNING, helper.getRepositoryCloneState(central));
    assertEquals(State.COMPLETED, helper.getRepositoryCloneState(central));

    // Taken before activation as a lower bound. NEW_JAR has no migrated audit timestamp, so
    // activation must give it one at or after this time. JAR keeps its migrated "1700", and POM
    // still gets none.
    long before = System.currentTimeMillis();
    helper.activateFirewallCapability(central);
    assertTrue(firewall("central").get(0).context().isEnabled());
    assertEquals("1700", firewall(central, JAR).get("auditAssetTimestamp"));
    assertTrue(Long.parseLong((String) firewall(central, NEW_JAR).get("auditAssetTimestamp")) >= before,
        "unaudited asset scheduled");
    assertNull(firewall(central, POM).get("auditAssetTimestamp"));
  }

  @Test
  void auditOffUnknownHistoryAndMissingCapability() throws Exception {
    // With audit disabled the helper creates no capability and stores no attributes, and cloning
    // history then throws.
    Repository off = hosted("off", "maven2");
    Map<String, Object> disabled = Map.of("audit.enabled", false, "nx2InstanceId", "nexus2-instance",
        "nx2RepositoryId", "off");
    helper.createFirewallCapability(off, disabled);
    off.facet(AttributesFacet.class).modifyAttributes(a -> helper.ingestRepositoryAttributes("off", a, disabled));
    assertTrue(firewall("off").isEmpty());
    assertTrue(firewallAttributes(off).backing().isEmpty());
    assertThrows(RuntimeException.class, () -> helper.cloneRepositoryHistory(off));

    // The attributes name a source repository id "gone" and no capability is created. Cloning ends
    // in FAILED and activation throws IllegalStateException.
    Repository unknown = hosted("unknown", "maven2");
    unknown.facet(AttributesFacet.class).modifyAttributes(a -> helper.ingestRepositoryAttributes("unknown", a,
        Map.of("audit.enabled", true, "nx2InstanceId", "nexus2-instance", "nx2RepositoryId", "gone")));
    helper.cloneRepositoryHistory(unknown);
    assertEquals(State.FAILED, helper.getRepositoryCloneState(unknown));
    assertThrows(IllegalStateException.class, () -> helper.activateFirewallCapability(unknown));
  }

  /**
   * Returns the "firewall.audit" capabilities whose "repository" property equals the name; the
   * list is empty when there are none.
   */
  private static List<CapabilityReference> firewall(final String repository) {
    return host.get(CapabilityRegistry.class)
        .get(capabilities().withType(capabilityType("firewall.audit")).withProperty("repository", repository));
  }

  private static NestedAttributesMap firewallAttributes(final Repository repository) {
    return repository.facet(AttributesFacet.class).getAttributes().child("firewall");
  }

  /**
   * Reads the firewall attributes of the asset stored under `path`, inside a transaction on the
   * repository.
   */
  private static NestedAttributesMap firewall(final Repository repository, final String path) {
    return tx(repository, tx -> AssetUtil.getFirewallAttributes(tx.findAssetWithProperty("name", path,
        tx.findBucket(repository))));
  }

  /**
   * Creates a hosted repository of the given format and stores each path with the path's own bytes
   * as its content.
   */
  private static Repository hosted(final String name, final String format, final String... paths) throws Exception {
    Repository repository = host.get(RepositoryManager.class).createHosted(name, format);
    for (String path : paths) {
      repository.facet(ViewFacet.class).dispatch(new Request("PUT", path, new ByteArrayInputStream(path.getBytes())));
    }
    return repository;
  }
}
