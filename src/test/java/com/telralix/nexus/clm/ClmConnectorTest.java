package com.telralix.nexus.clm;

import com.telralix.insight.rm.rest.RestClientFactory;
import com.telralix.nexus.HostTestSupport;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClmConnectorTest
    extends HostTestSupport
{
  @Test
  void configuredCapabilityGivesAWorkingRestClient() throws Exception {
    assertTrue(configureIq().context().isActive());
    ClmConnector connector = host.get(ClmConnector.class);
    assertEquals(iqUrl(), connector.getConfiguration().getUrl());
    new RestClientFactory().forConfiguration(connector.getRestConfiguration()).validateConfiguration();
  }
}
