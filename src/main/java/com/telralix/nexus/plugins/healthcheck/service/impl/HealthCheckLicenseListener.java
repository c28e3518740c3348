/*
 * Subscribes to license change events from the event bus and reacts to each one. It always resets
 * the insight HTTP client first, then reads the new license details from the event sender. Only a
 * paid license, meaning neither evaluation nor free, triggers a refresh of the health check task
 * schedules. The task manager and insight service are held as providers and resolved only when an
 * event arrives.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.licensing.LicenseChangedEvent;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.plugins.healthcheck.service.InsightService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.eclipse.sisu.EagerSingleton;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.product.ProductLicenseKey;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.eventbus.EventBus;

/**
* Listens for license changes.
*/
@Named
@EagerSingleton
public class HealthCheckLicenseListener
    extends ComponentSupport
{

  private final Provider<HealthCheckTaskManager> taskManager;

  private final Provider<InsightService> insight;

  @Inject
  public HealthCheckLicenseListener(final EventBus eventBus,
                                    final Provider<HealthCheckTaskManager> taskManager,
                                    final Provider<InsightService> insight)
  {
    Preconditions.checkNotNull(eventBus);
    this.taskManager = Preconditions.checkNotNull(taskManager);
    this.insight = Preconditions.checkNotNull(insight);
    // Registration happens in the constructor, and the eager singleton scope makes sure it runs at
    // startup rather than on first use.
    eventBus.register(this);
  }

  @Subscribe
  public void licenseChanged(final LicenseChangedEvent event) {

    // This runs before the license is read, so the client is reset even when the license lookup
    // below fails.
    insight.get().resetHttpClient();

    try {
      // The sender is cast to a license manager; only a LicensingException from reading the
      // details is caught and logged.
      ProductLicenseKey key = ((ProductLicenseManager) event.getEventSender()).getLicenseDetails();
      if (!key.isEvaluation() && !key.isFreeLicense()) {
        log.debug("Detected upgrade to Pro license, checking health check scan interval");
        taskManager.get().refreshTaskSchedules();
      }
    }
    catch (LicensingException e) {
      log.debug("Failed to determine license key", e);
    }
  }

}
