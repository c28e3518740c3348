/* Stand-in for the maker's licensing plug-in: licenseIsValid is a condition that is never satisfied (no license). */
package com.telralix.nexus.licensing.ext.capability;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.feature.Feature;
import org.sonatype.nexus.capability.Condition;
import org.sonatype.nexus.capability.condition.ConditionSupport;
import org.sonatype.nexus.common.event.EventManager;

@Named
@Singleton
public class LicensingConditions
{
  private final EventManager eventManager;

  @Inject
  public LicensingConditions(final EventManager eventManager) {
    this.eventManager = eventManager;
  }

  public Condition licenseIsValid(final Feature feature) {
    // Each call builds a new condition whose only override is its description, which names the
    // feature.
    return new ConditionSupport(eventManager)
    {
      @Override
      public String toString() {
        return "a valid license for " + feature.getName();
      }
    };
  }
}
