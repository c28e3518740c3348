package com.telralix.nexus.clm.config;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.telralix.insight.rm.rest.RestClientConfiguration;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CProperty;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.configuration.application.GlobalRemoteProxySettings;
import org.sonatype.nexus.proxy.repository.NtlmRemoteAuthenticationSettings;
import org.sonatype.nexus.proxy.repository.RemoteAuthenticationSettings;
import org.sonatype.nexus.proxy.repository.RemoteHttpProxySettings;
import org.sonatype.nexus.proxy.repository.UsernamePasswordRemoteAuthenticationSettings;

/**
 * Builds REST client settings for the CLM server, applying the global HTTP proxy unless the server
 * host matches a non-proxy host pattern.
 */
@Named
@Singleton
public class ClmServerConfiguration {

  private static final Logger log = LoggerFactory.getLogger(ClmServerConfiguration.class);

  private final DefaultClmConfiguration configuration;

  private final GlobalRemoteProxySettings globalRemoteProxySettings;

  @Inject
  public ClmServerConfiguration(final DefaultClmConfiguration configuration,
                                final GlobalRemoteProxySettings globalRemoteProxySettings)
  {
    this.configuration = configuration;
    this.globalRemoteProxySettings = globalRemoteProxySettings;
  }

  /**
   * Creates a {@link RestClientConfiguration} for the configured CLM server url.
   *
   * @return Configuration for the configured CLM server
   */
  public RestClientConfiguration getConfiguration() {
    return toConfiguration(configuration.getServerUrl());
  }

  /**
   * Creates a {@link RestClientConfiguration} for the given CLM server url, including proxy settings if needed.
   *
   * @param clmServerUrl The url of the CLM server.
   * @return Configuration for the given CLM server
   */
  public RestClientConfiguration toConfiguration(final String clmServerUrl) {
    RestClientConfiguration result = new RestClientConfiguration();
    // The url is set even when blank, so callers always get a configuration; proxy settings are
    // then left unset.
    result.setServerUrl(clmServerUrl);

    if (StringUtils.isNotBlank(clmServerUrl)) {
      // A malformed url fails here with an unchecked exception wrapping the MalformedURLException.
      RemoteHttpProxySettings proxySettings = globalRemoteProxySettings.getRemoteHttpProxySettingsFor(toUrl(clmServerUrl));

      // Both conditions must hold: a proxy exists for this url and no non-proxy host pattern
      // matches its host.
      if (proxySettings != null && clmShouldBeProxied(clmServerUrl, globalRemoteProxySettings.getNonProxyHosts())) {
        result.setProxyHost(proxySettings.getHostname());
        result.setProxyPort(proxySettings.getPort());

        RemoteAuthenticationSettings proxyAuthentication = proxySettings.getProxyAuthentication();
        // Any other authentication type, or none, leaves the proxy unauthenticated while host and
        // port stay set.
        if (proxyAuthentication instanceof NtlmRemoteAuthenticationSettings) {
          NtlmRemoteAuthenticationSettings authentication = (NtlmRemoteAuthenticationSettings) proxyAuthentication;
          result.setProxyAuth(authentication.getUsername(), authentication.getPassword(),
              authentication.getNtlmDomain(), authentication.getNtlmHost());
        }
        else if (proxyAuthentication instanceof UsernamePasswordRemoteAuthenticationSettings) {
          UsernamePasswordRemoteAuthenticationSettings authentication =
              (UsernamePasswordRemoteAuthenticationSettings) proxyAuthentication;
          // Plain username and password carry no NTLM domain or host, so those are passed as null.
          result.setProxyAuth(authentication.getUsername(), authentication.getPassword(), null, null);
        }
      }
    }

    return result;
  }

  private URL toUrl(final String url) {
    try {
      return new URL(url);
    }
    catch (MalformedURLException e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * Returns the value of the first property named CLMApplicationID, or null when the profile has
   * none.
   */
  public String findApplicationId(final CProfile profileModel) {
    String appId = null;
    for (CProperty prop : profileModel.getProperties()) {
      if ("CLMApplicationID".equals(prop.getName())) {
        appId = prop.getValue();
        break;
      }
    }
    return appId;
  }

  /**
   * Compares a potential CLM server with the list of non proxy hosts regular expressions to determine if the
   * CLM server should be proxied or not.
   *
   * e.g. If a regular expression matches the CLM server host, please don't use a proxy.
   *
   * @param clmServerUrl the base url of a CLM server.
   * @param nonProxyHosts regular expressions used to match a CLM server.
   * @return true if the CLM server url's hostname doesn't match, otherwise false.
   */
  @VisibleForTesting
  protected boolean clmShouldBeProxied(final String clmServerUrl, final Set<String> nonProxyHosts) {
    // Defaults to proxied, so an empty or fully invalid pattern set never bypasses the proxy.
    boolean shouldBeProxied = true;

    URI uri = URI.create(clmServerUrl);
    Set<Pattern> patterns = compilePatterns(nonProxyHosts);
    for (Pattern pattern : patterns) {
      // The whole host must match, not a substring, ignoring case; a pattern "build" does not
      // match "build.example.org" but ".*\.example\.org" does.
      if (pattern.matcher(uri.getHost()).matches()) {
        // just one match, then stop searching
        shouldBeProxied = false;
        break;
      }
    }
    return shouldBeProxied;
  }

  private Set<Pattern> compilePatterns(final Set<String> nonProxyHosts) {
    // A set drops duplicate strings, but Pattern uses identity equality, so equal regexes compile
    // to separate entries.
    Set<Pattern> nonProxyHostPatterns = Sets.newHashSetWithExpectedSize(nonProxyHosts.size());
    for (String nonProxyHostRegex : nonProxyHosts) {
      try {
        nonProxyHostPatterns.add(Pattern.compile(nonProxyHostRegex, Pattern.CASE_INSENSITIVE));
      }
      catch (PatternSyntaxException e) {
        // A bad regex is logged and skipped so one typo does not block checking the remaining
        // patterns.
        log.warn("Invalid non proxy host regex: {}", nonProxyHostRegex, e);
      }
    }
    return nonProxyHostPatterns;
  }
}
