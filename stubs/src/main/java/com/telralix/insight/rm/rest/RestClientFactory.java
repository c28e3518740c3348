/* Stand-in for the IQ Server client library: creates REST clients for a configuration. */
package com.telralix.insight.rm.rest;

import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class RestClientFactory
{
  public RestClient.Base forConfiguration(final RestClientConfiguration configuration) {
    return new HttpRestClient(configuration);
  }
}
