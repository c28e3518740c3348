package com.telralix.nexus.clm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum ClmAuthenticationType
{

  /**
   * Authenticate using user/password pair.
   */
  USER,

  /**
   * Authenticate using public key infrastructure.
   */
  PKI;

  private static final Logger log = LoggerFactory.getLogger(ClmAuthenticationType.class);

  /**
   * Returns the specified enum value, defaulting to the provided defaultValue.
   */
  public static ClmAuthenticationType valueOf(final String name, final ClmAuthenticationType defaultValue) {
    try {
      // Enum.valueOf throws on a null or unknown name, so both cases fall through to the default
      // after a warning.
      return valueOf(name);
    }
    catch (Exception e) {
      log.warn("Unknown ClmAuthenticationType: {}. Using default value of: {}", name, defaultValue);
      return defaultValue;
    }
  }

}
