/*
 * Tests the REST resource that reads and writes the IQ connection settings. GET answers 404 until
 * something is saved, and POST validates the settings against IQ before storing them. On read the
 * password is masked, and it is stored encrypted. Posting the mask keeps the stored password, and
 * refused settings come back as a list of errors on the "url" field.
 */
package com.telralix.nexus.clm.rest;

import java.net.http.HttpResponse;

import com.fasterxml.jackson.databind.JsonNode;
import com.telralix.nexus.HostTestSupport;
import com.telralix.nexus.clm.ClmConnector;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.security.PasswordHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClmConfigurationResourceTest
    extends HostTestSupport
{
  /**
   * The url and password are filled in by `post`; the timeout 20 and properties "a=1" are checked
   * on read.
   */
  private static final String BODY =
      "{\"url\":\"%s\",\"timeout\":20,\"properties\":\"a=1\",\"username\":\"admin\",\"password\":\"%s\"}";

  @Test
  void readsAndUpdatesTheConfigurationValidatedAgainstIq() throws Exception {
    assertEquals(404, http("GET", "/service/rest/clm", null).statusCode());

    assertEquals(200, post(iqUrl(), "admin123").statusCode());
    JsonNode read = JSON.readTree(http("GET", "/service/rest/clm", null).body());
    assertEquals("--FAKE-PASSWORD--", read.path("password").asText());
    assertEquals(20, read.path("timeout").asInt());
    assertEquals("a=1", read.path("properties").asText().trim());
    ClmConnector connector = host.get(ClmConnector.class);
    String stored = connector.getConfiguration().getPassword();
    assertEquals("admin123", host.get(PasswordHelper.class).decrypt(stored));

    // Posting the placeholder must leave the exact encrypted value untouched.
    assertEquals(200, post(iqUrl(), "--FAKE-PASSWORD--").statusCode());
    assertEquals(stored, connector.getConfiguration().getPassword());

    JsonNode refused = JSON.readTree(post(iqUrl(), "wrong").body()).get(0);
    assertEquals("url", refused.path("id").asText());
    assertTrue(refused.path("message").asText().contains("401"));
    assertEquals(stored, connector.getConfiguration().getPassword()); // refused settings are not saved
    // The angle brackets in the unreachable url must come back HTML-escaped at the end of the
    // error message.
    JsonNode unreachable = JSON.readTree(post("http://127.0.0.1:1/<x>", "admin123").body()).get(0);
    assertEquals("url", unreachable.path("id").asText());
    assertTrue(unreachable.path("message").asText().endsWith("http://127.0.0.1:1/&lt;x&gt;"));
  }

  private static HttpResponse<String> post(final String url, final String password) throws Exception {
    return http("POST", "/service/rest/clm", BODY.formatted(url, password));
  }
}
