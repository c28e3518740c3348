/*
 * Checks that the applications endpoint answers an empty JSON array when IQ is not configured or
 * refuses the credentials. Once IQ is configured it lists the applications IQ knows.
 */
package com.telralix.nexus.clm.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.telralix.nexus.HostTestSupport;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.capability.CapabilityRegistry;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClmApplicationsResourceTest
    extends HostTestSupport
{
  @Test
  void listsIqApplicationsOrNothing() throws Exception {
    assertEquals("[]", http("GET", "/service/rest/clm/applications", null).body());

    String id = configureIq().context().id();
    JsonNode applications = JSON.readTree(http("GET", "/service/rest/clm/applications", null).body());
    assertEquals(2, applications.size());
    // The order and values come from the fixed application list of the IQ server used by the
    // tests.
    assertEquals("4bb67dcfc86344e3a483832f8c496419", applications.get(0).path("id").asText());
    assertEquals("Web Shop", applications.get(0).path("name").asText());

    host.get(CapabilityRegistry.class).update(id, true, null, iqProperties("wrong"));
    assertEquals("[]", http("GET", "/service/rest/clm/applications", null).body());
  }
}
