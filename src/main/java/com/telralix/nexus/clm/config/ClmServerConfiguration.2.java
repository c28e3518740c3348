package com.telralix.nexus.clm.config;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.telralix.insight.rm.rest.RestClientConfiguration;
import com.telralix.nexus.staging.persist.model.CProfile;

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
 * Utility class providing methods for configuring a CLM server.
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
   * Returns a {@link RestClientConfiguration} configured to connect to CLM given the default CLM server
   * URL configured via {@link DefaultClmConfiguration#setServerUrl(String)}.
   */
  public RestClientConfiguration getConfiguration() {
    return toConfiguration(configuration.getServerUrl());
  }

  /**
   * Creates a {@link RestClientConfiguration} configured to connect to CLM given a server URL.
   *
   * @param clmServerUrl CLM server URL.
   * @return {@link RestClientConfiguration}.
   */
  public RestClientConfiguration toConfiguration(final String clmServerUrl) {
    RestClientConfiguration result = new RestClientConfiguration();

    result.setServerUrl(clmServerUrl);

    // A blank or null URL yields a configuration with no proxy settings; no URL parsing is
    // attempted.
    if (StringUtils.isNotBlank(clmServerUrl)) {
      // A malformed URL fails here as an unchecked exception, before any non-proxy host check.
      RemoteHttpProxySettings proxySettings = globalRemoteProxySettings.getRemoteHttpProxySettingsFor(
          toUrl(clmServerUrl));
      // Proxying needs both global proxy settings for this URL and no non-proxy pattern matching
      // the host.
      if (proxySettings != null && clmShouldBeProxied(clmServerUrl, globalRemoteProxySettings.getNonProxyHosts())) {
        result.setProxyHost(proxySettings.getHostname());
        result.setProxyPort(proxySettings.getPort());

        RemoteAuthenticationSettings proxyAuthentication = proxySettings.getProxyAuthentication();
        // NTLM is checked first; any other authentication type, or none, leaves proxy credentials
        // unset.
        if (proxyAuthentication instanceof NtlmRemoteAuthenticationSettings) {
          NtlmRemoteAuthenticationSettings authentication = (NtlmRemoteAuthenticationSettings) proxyAuthentication;
          result.setProxyAuth(authentication.getUsername(), authentication.getPassword(), authentication.getNtlmDomain(),
              authentication.getNtlmHost());
        }
        else if (proxyAuthentication instanceof UsernamePasswordRemoteAuthenticationSettings) {
          UsernamePasswordRemoteAuthenticationSettings authentication =
              (UsernamePasswordRemoteAuthenticationSettings) proxyAuthentication;

          // Plain username/password authentication has no NTLM domain or host, so both are passed
          // as null.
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
   * Finds a CLM application ID from a CProfile.
   *
   * @param profileModel CProfile.
   * @return CLM application ID.
   */
  public String findApplicationId(final CProfile profileModel) {
    String appId = null;

    // The first property named exactly CLMApplicationID wins; null is returned when none is
    // present.
    for (com.telralix.nexus.staging.persist.model.CProperty prop : profileModel.getProperties()) {
      if ("CLMApplicationID".equals(prop.getName())) {
        appId = prop.getValue();
        break;
      }
    }

    return appId;
  }

  /**
   * Checks to see if the given clmServerUrl can be proxied, given the:
   * <ul>
   *     <li>clmServerUrl</li>
   *     <li>nonProxyHosts list</li>
   * </ul>
   *
   * @param clmServerUrl Server URL to check.
   * @param nonProxyHosts Non proxied host patterns.
   * @return Boolean, if this clmServerUrl can be proxied.
   */
  @VisibleForTesting
  protected boolean clmShouldBeProxied(final String clmServerUrl, final Set<String> nonProxyHosts) {
    boolean shouldBeProxied = true;
    // URI.create throws on a syntactically invalid URL; a URL without a host gives a null host,
    // which the matcher does not accept.
    URI uri = URI.create(clmServerUrl);

    Set<Pattern> patterns = compilePatterns(nonProxyHosts);

    for (Pattern pattern : patterns) {
      // The whole host must match the pattern, so "example.com" does not match "a.example.com"
      // unless the pattern allows a prefix.
      if (pattern.matcher(uri.getHost()).matches()) {
        shouldBeProxied = false;
        break;
      }
    }

    return shouldBeProxied;
  }

  private Set<Pattern> compilePatterns(final Set<String> nonProxyHosts) {
    Set<Pattern> nonProxyHostPatterns = Sets.newHashSetWithExpectedSize(nonProxyHosts.size());
    for (String nonProxyHostRegex : nonProxyHosts) {
      try {
        // Patterns are case-insensitive because host names are.
        nonProxyHostPatterns.add(Pattern.compile(nonProxyHostRegex, Pattern.CASE_INSENSITIVE));
      }
      catch (PatternSyntaxException e) {
        // An invalid pattern is logged and skipped, so one bad entry never prevents checking the
        // remaining ones.
        log.warn("Invalid non proxy host regex: {}", nonProxyHostRegex, e);
      }
    }
    return nonProxyHostPatterns;
  }
}
