/*
 * Carries an asset's hash and its IQ component identifier to the UI as a plain mutable bean. Both
 * fields start null and are filled only through the setters.
 */
package com.telralix.nexus.plugins.healthcheck.pro.internal.ui;

import com.telralix.clm.dto.model.component.ComponentIdentifier;

/**
 * Hash and component identifier of one asset, for the UI.
 */
public class HealthCheckAssetDetailXO
{
  private String hash;

  private ComponentIdentifier componentIdentifier;

  public String getHash() {
    return hash;
  }

  public void setHash(final String hash) {
    this.hash = hash;
  }

  public ComponentIdentifier getComponentIdentifier() {
    return componentIdentifier;
  }

  public void setComponentIdentifier(final ComponentIdentifier componentIdentifier) {
    this.componentIdentifier = componentIdentifier;
  }
}
