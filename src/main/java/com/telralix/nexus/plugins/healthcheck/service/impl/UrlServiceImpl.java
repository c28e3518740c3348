package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.plugins.healthcheck.service.LicenseService;
import com.telralix.nexus.plugins.healthcheck.service.UrlService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * The data server URL is the system property {@value #URL_PROPERTY}; the license's default URL
 * only when it is not set.
 */
@Named
@Singleton
public class UrlServiceImpl
    implements UrlService
{
  public static final String URL_PROPERTY = "healthcheck.rhc.url";

  private final LicenseService license;

  @Inject
  public UrlServiceImpl(final LicenseService license) {
    this.license = license;
  }

  @Override
  public String getInsightUrl() {
    String url = System.getProperty(URL_PROPERTY);
    if (url == null) {
      url = license.getDefaultInsightUrl();
    }
    return url.endsWith("/") ? url : url + "/";
  }
}
