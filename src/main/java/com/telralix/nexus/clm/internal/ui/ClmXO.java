package com.telralix.nexus.clm.internal.ui;

import com.telralix.nexus.clm.validator.ClmAuthentication;

/**
 * IQ Server configuration as exchanged with the UI; the authentication type is the name of a
 * {@link com.telralix.nexus.clm.ClmAuthenticationType}.
 */
@ClmAuthentication
public class ClmXO
{
  /**
   * Kept as a plain name; the class-level constraint checks that it agrees with username and
   * password.
   */
  private String authenticationType;

  private String username;

  private String password;

  public String getAuthenticationType() {
    return authenticationType;
  }

  public void setAuthenticationType(final String authenticationType) {
    this.authenticationType = authenticationType;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(final String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(final String password) {
    this.password = password;
  }
}
