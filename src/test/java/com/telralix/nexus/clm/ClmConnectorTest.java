/*
 * Checks the clm capability against the IqServerStub. A valid configuration activates, and the
 * connector's REST settings pass client validation. Inconsistent credentials are refused by the
 * registry, and the test reads the refusal as messages keyed by field.
 */
package com.telralix.nexus.clm;

import java.util.Map;
import java.util.stream.Collectors;

import com.telralix.insight.rm.rest.RestClientFactory;
import com.telralix.nexus.HostTestSupport;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.capability.CapabilityType;
import org.sonatype.sisu.siesta.common.validation.ValidationErrorXO;
import org.sonatype.sisu.siesta.common.validation.ValidationErrorsException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClmConnectorTest
    extends HostTestSupport
{
  @Test
  void configuredCapabilityGivesAWorkingRestClient() throws Exception {
    // Uses the stub's admin credentials; afterwards the connector must report the same URL the
    // capability was given.
    assertTrue(configureIq().context().isActive());
    ClmConnector connector = host.get(ClmConnector.class);
    assertEquals(iqUrl(), connector.getConfiguration().getUrl());
    // Builds a REST client from the connector's settings and validates it; any exception fails the
    // test.
    new RestClientFactory().forConfiguration(connector.getRestConfiguration()).validateConfiguration();
  }

  @Test
  void credentialsNotMatchingTheAuthenticationTypeAreRefused() {
    // PKI together with a username is refused on the authenticationType field, and only the start
    // of that message is checked.
    Map<String, String> pki = refused(Map.of("url", iqUrl(), "authenticationType", "PKI", "username", "admin"));
    assertTrue(pki.get("authenticationType").startsWith("To proceed with PKI Authentication"));
    assertTrue(refused(Map.of("url", iqUrl(), "authenticationType", "PKI", "password", "x")).containsKey("authenticationType"));
    // A blank password counts as missing, and with no username given both fields get their own
    // message.
    Map<String, String> user = refused(Map.of("url", iqUrl(), "authenticationType", "USER", "password", " "));
    assertEquals("User Authentication method requires the username to be set.", user.get("username"));
    assertEquals("User Authentication method requires the password to be set.", user.get("password"));
  }

  private static Map<String, String> refused(final Map<String, String> properties) {
    // Turns the errors into a map from id to message; toMap throws on a duplicate id, so each
    // field may report at most once.
    return assertThrows(ValidationErrorsException.class, () -> host.get(CapabilityRegistry.class)
        .add(CapabilityType.capabilityType("clm"), true, null, properties)).getValidationErrors().stream()
        .collect(Collectors.toMap(ValidationErrorXO::getId, ValidationErrorXO::getMessage));
  }
}
