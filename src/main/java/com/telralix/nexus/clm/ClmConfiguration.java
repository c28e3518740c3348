/*
 * Holds the connection settings of the CLM capability and converts them to and from the flat
 * string map that capabilities are stored as. The map constructor reads each key named by the
 * constants below, parsing the trust-store flag, the authentication type, the integer timeout and
 * a block of properties text, while asMap writes them back under the same keys. The with methods
 * change this instance and return it, so a configuration can be built in code before asMap hands
 * it to the registry. The properties block is kept as a Properties object and turned back into
 * key=value lines by getPropertiesAsString.
 */
package com.telralix.nexus.clm;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.telralix.nexus.clm.validator.ClmAuthentication;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotBlank;
import org.hibernate.validator.constraints.URL;
import org.sonatype.nexus.capability.CapabilityConfigurationSupport;

/**
 * Nexus CLM Capability Configuration.
 */
@ClmAuthentication
public class ClmConfiguration
    extends CapabilityConfigurationSupport
{
  /**
   * Map keys shared by the map constructor and asMap; renaming one changes how already stored
   * capability settings are read back.
   */
  public static final String AUTHENTICATION_TYPE = "authenticationType";

  public static final String USERNAME = "username";

  public static final String PASSWORD = "password";

  public static final String URL = "url";

  public static final String TIMEOUT = "timeout";

  public static final String PROPERTIES = "properties";

  public static final String USE_TRUST_STORE = "useTrustStore";

  /**
   * Platform line separator placed after each entry by getPropertiesAsString; Properties.load
   * accepts the usual line endings when the text is parsed again.
   */
  private static final String LINE_SEP = System.getProperty("line.separator");

  @NotBlank
  @URL
  private String url;

  private boolean useTrustStore;

  @Min(0)
  private Integer timeout;

  private Properties properties;

  private String username;

  private String password;

  private ClmAuthenticationType authenticationType;

  public ClmConfiguration() {
  }

  public ClmConfiguration(final Map<String, String> properties) {
    // The URL is mandatory here: a map without the url key fails with NullPointerException,
    // whereas every other key may be absent.
    Preconditions.checkNotNull(properties);

    this.url = Preconditions.checkNotNull(properties.get(URL));
    this.useTrustStore = parseBoolean(properties.get(USE_TRUST_STORE), false);
    // A missing or unrecognised type, such as null or "pki" in lower case, falls back to USER
    // after a warning is logged, because Enum.valueOf is case sensitive and rejects null.
    this.authenticationType = ClmAuthenticationType.valueOf(properties.get(AUTHENTICATION_TYPE),
        ClmAuthenticationType.USER);
    this.username = properties.get(USERNAME);
    this.password = properties.get(PASSWORD);
    this.timeout = parseTimeout(properties.get(TIMEOUT));
    // parseProperties never returns null, so after this constructor properties is at least an
    // empty set and asMap always writes the properties key.
    this.properties = parseProperties(properties.get(PROPERTIES));
  }

  public String getUrl() {
    return url;
  }

  public boolean getUseTrustStore() {
    return useTrustStore;
  }

  public ClmAuthenticationType getAuthenticationType() {
    return authenticationType;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public Integer getTimeout() {
    return timeout;
  }

  public Properties getProperties() {
    return properties;
  }

  /**
   * Emits one key=value line per entry, each ending with the line separator; for example {a=1,
   * b=2} gives the lines "a=1" and "b=2" in the hash table's iteration order, not the order of the
   * original text. Null properties yield an empty string.
   */
  public String getPropertiesAsString() {
    if (properties == null) {
      return "";
    }
    StringBuilder builder = new StringBuilder();
    for (Map.Entry<Object, Object> entry : properties.entrySet()) {
      builder.append(Joiner.on("=").join(entry.getKey(), entry.getValue()));
      builder.append(LINE_SEP);
    }
    return builder.toString();
  }

  public ClmConfiguration withAuthenticationType(final ClmAuthenticationType authenticationType) {
    // Unlike the map constructor, which defaults to USER, this rejects null with
    // NullPointerException.
    this.authenticationType = Preconditions.checkNotNull(authenticationType);
    return this;
  }

  public ClmConfiguration withUsername(final String username) {
    this.username = username;
    return this;
  }

  public ClmConfiguration withPassword(final String password) {
    this.password = password;
    return this;
  }

  public ClmConfiguration withUrl(final String url) {
    this.url = url;
    return this;
  }

  public ClmConfiguration withUseTrustStore(final boolean useTrustStore) {
    this.useTrustStore = useTrustStore;
    return this;
  }

  public ClmConfiguration withTimeout(final Integer timeout) {
    this.timeout = timeout;
    return this;
  }

  public ClmConfiguration withTimeout(final String timeout) {
    // The text is parsed first, so a non-numeric value such as "30s" throws NumberFormatException
    // and leaves the timeout unchanged.
    return withTimeout(parseTimeout(timeout));
  }

  public ClmConfiguration withProperties(final Properties properties) {
    this.properties = properties;
    return this;
  }

  public ClmConfiguration withProperties(final String properties) {
    // Replaces the whole set; null text gives an empty Properties rather than null.
    return withProperties(parseProperties(properties));
  }

  /**
   * Only non-null fields are written, except useTrustStore, which is always present as "true" or
   * "false"; the result is what ClmConnector.configure stores in the capability registry.
   */
  public Map<String, String> asMap() {
    HashMap<String, String> props = Maps.newHashMap();

    if (url != null) {
      props.put(URL, url);
    }

    props.put(USE_TRUST_STORE, String.valueOf(useTrustStore));

    if (authenticationType != null) {
      props.put(AUTHENTICATION_TYPE, authenticationType.name());
    }

    if (timeout != null) {
      props.put(TIMEOUT, timeout.toString());
    }

        if (properties != null) {
      props.put(PROPERTIES, getPropertiesAsString());
        }

    if (username != null) {
      props.put(USERNAME, username);
    }

    if (password != null) {
      props.put(PASSWORD, password);
    }

    return props;
  }

  /**
   * Null stays null; otherwise Integer.valueOf applies, so "30" becomes 30 and blank text throws
   * NumberFormatException.
   */
  private Integer parseTimeout(final String value) {
    if (value != null) {
      return Integer.valueOf(value);
    }
    return null;
  }

  private Properties parseProperties(final String value) {
    Properties properties = new Properties();
    if (value != null) {
      try {
        // Properties.load reads key=value or key:value lines; reading a StringReader declares
        // IOException, so it has to be caught and is rethrown unchecked.
        properties.load(new StringReader(value));
      }
      catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
    return properties;
  }

  @Override
  public String toString() {
    // The username is shown only for USER authentication, and the password is never printed.
    return new StringBuilder(this.getClass().getSimpleName()).append('{')
        .append("url=").append(url)
        .append(", useTrustStore=").append(useTrustStore)
        .append(", authenticationType=").append(authenticationType != null ? authenticationType.name() : "not-set")
        .append(ClmAuthenticationType.USER == authenticationType
            ? new StringBuilder(", username=").append(username).toString() : "")
        .append(", timeout=").append(timeout)
        .append(", properties=").append(properties)
        .append('}')
        .toString();
  }
}
