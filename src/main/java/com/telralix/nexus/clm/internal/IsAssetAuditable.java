package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.clm.dto.model.component.FirewallIgnorePatterns;
import com.telralix.nexus.clm.internal.capability.FirewallAuditCapabilityDescriptor;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadFactory;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.capability.Condition;
import org.sonatype.nexus.capability.ConditionEvent;
import org.sonatype.nexus.capability.condition.CapabilityConditions;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.repository.storage.Asset;

/**
 * Determines whether an asset in the repository is eligible to be analyzed for quarantine.
 * Some repository formats have metadata files, indexes and checksums that do not need to be brought in for quarantine.
 * Regexps matching paths of types of files to ignore are read from configuration on IQ Server.
 * Updates to the regexps are fetched periodically only after a firewall capability is activated.
 * While the firewall capability is activated, IQ Server is contacted periodically for ignorable patterns updates.
 */
@Named
@Singleton
@ManagedLifecycle(phase = ManagedLifecycle.Phase.SERVICES)
public class IsAssetAuditable
    extends StateGuardLifecycleSupport
    implements Predicate<Asset>, EventAware
{
  /**
   * Supplies the client used to fetch ignore patterns from IQ Server on each periodic update.
   */
  private final RestClientProvider restClientProvider;

  private final ThreadFactory threadFactory;

  private final Condition firewallInUse;

  // Mutable state that is synchronized on `this`
  private Thread updateThread;

  /**
   * Volatile so that test() can read the current map without taking the lock, while updates
   * replace the whole map under the lock. The map is swapped as a whole and never changed in
   * place.
   */
  private volatile Map<String, List<Pattern>> regexpsByFormat;

  /**
   * Starts at 0, so the first call to updateIgnorePatterns always reaches IQ Server.
   */
  private long lastUpdateTimestamp;

  /**
   * Sleeps before each fetch (the activation event fetches the patterns at once). It stops when
   * interrupted, either during the sleep or between passes.
   */
  class UpdateTask
      implements Runnable
  {
    /**
     * 6 hours: 6 * 60 * 60 * 1000 = 21,600,000 ms, which fits in an int.
     */
    private static final int UPDATE_INTERVAL_MILLIS = 6 * 60 * 60 * 1000;

    @Override
    public void run() {
      try {
        log.debug("Started update thread {}", Thread.currentThread().getName());
        while (!Thread.interrupted()) {
          try {
            Thread.sleep(UPDATE_INTERVAL_MILLIS);
            updateIgnorePatterns();
          }
          catch (InterruptedException e) {
            // The interrupt comes from stopPeriodicUpdate, so the task exits without restoring the
            // flag.
            return;
          }
          catch (RuntimeException | IOException e) {
            // Don't stop on most exceptions, just keep trying again later. We don't know what may have caused this
            // and it may be fixed. eg. IQ Server may have been down for awhile.
            log.warn("Failed to update ignore patterns from IQ Server, retrying later: {}",
                e.getMessage(),
                log.isDebugEnabled() ? e : null);
          }
        }
      }
      finally {
        log.debug("Stopped update thread {}", Thread.currentThread().getName());
      }
    }
  }

  @Inject
  public IsAssetAuditable(
      final RestClientProvider restClientProvider,
      final @Named("firewall") ThreadFactory threadFactory,
      final CapabilityConditions capabilityConditions)
  {
    this.restClientProvider = Preconditions.checkNotNull(restClientProvider);
    this.threadFactory = Preconditions.checkNotNull(threadFactory);
    // Bound in doStart and released in doStop; onCapabilityConditionUnsatisfied compares incoming
    // events against this instance.
    firewallInUse = capabilityConditions.capabilityOfTypeActive(FirewallAuditCapabilityDescriptor.TYPE);

    // These defaults apply only until the first successful fetch, which replaces the whole map.
    // Formats missing from the fetched map are then treated as fully auditable.
    Map<String, List<String>> defaults = new HashMap<>();
    defaults.put("maven2", Arrays.asList(
        ".*\\.sha1",
        ".*\\.md5",
        ".*\\.asc",
        ".*\\.pom",
        ".*maven-metadata\\.xml",
        ".*archetype-catalog\\.xml"));
    regexpsByFormat = compileRegexps(defaults);
  }

  /**
   * Formats with a null or empty regexp list are dropped, so they audit every path. An invalid
   * regexp makes Pattern.compile throw, and the previous map stays in place.
   */
  private Map<String, List<Pattern>> compileRegexps(Map<String, List<String>> regexpsByFormat) {
    Map<String, List<Pattern>> compiledMap = new HashMap<>();
    for (Map.Entry<String, List<String>> entry : regexpsByFormat.entrySet()) {
      String format = entry.getKey();
      List<String> regexps = entry.getValue();
      if (regexps != null && !regexps.isEmpty()) {
        compiledMap.put(format, regexps.stream().map(Pattern::compile).collect(Collectors.toList()));
      }
    }
    return compiledMap;
  }

  @Override
  protected void doStart() {
    firewallInUse.bind();
  }

  @Override
  protected void doStop() {
    firewallInUse.release();
  }

  @Subscribe
  @AllowConcurrentEvents
  public void onFirewallActivation(final RepositoryFirewallActivationEvent event) throws IOException {
    startPeriodicUpdate();
    updateIgnorePatterns();
  }

  /**
   * Synchronized with stopPeriodicUpdate, so repeated activation events start at most one thread.
   */
  private synchronized void startPeriodicUpdate() {
    if (updateThread == null) {
      updateThread = threadFactory.newThread(new UpdateTask());
      log.debug("Starting periodic update thread {}", updateThread.getName());
      updateThread.start();
    }
  }

  @Subscribe
  @AllowConcurrentEvents
  public void onCapabilityConditionUnsatisfied(final ConditionEvent.Unsatisfied event) {
    if (firewallInUse.equals(event.getCondition())) {
      stopPeriodicUpdate();
    }
  }

  /**
   * Only signals the thread to stop and does not wait for it. A new thread may start before the
   * old one has exited.
   */
  private synchronized void stopPeriodicUpdate() {
    if (updateThread != null) {
      log.debug("Stopping periodic update thread {}", updateThread.getName());
      updateThread.interrupt();
      updateThread = null;
    }
  }

  /**
   * Fetches the values of regexps for matching assets that are ignorable, from IQ
   */
  public synchronized void updateIgnorePatterns() throws IOException {
    // If this is called again within a minute of the previous update, keep the patterns from that update
    // and don't call the IQ API again
    long now = System.currentTimeMillis();
    // Calls within 60,000 ms of the last attempt are skipped. The timestamp is also set after an
    // UnsupportedOperationException, so that outcome counts as an attempt too.
    if (now - lastUpdateTimestamp < 60_000) {
      log.debug("Skipped updating fresh ignore patterns");
      return;
    }
    log.debug("Updating ignore patterns");
    try {
      FirewallIgnorePatterns ignorePatterns = restClientProvider.getBaseClient().getFirewallIgnorePatterns();
      regexpsByFormat = compileRegexps(ignorePatterns.regexpsByRepositoryFormat);
      log.debug("Updated ignore patterns to {}", regexpsByFormat);
    }
    catch (UnsupportedOperationException e) {
      // The current patterns are kept when the operation is unsupported.
      log.debug(e.getMessage());
    }
    // This is not reached when an IOException or other exception is thrown, so a failed call can
    // be retried at once.
    lastUpdateTimestamp = now;
  }

  @Override
  public boolean test(final Asset asset) {
    // An asset with no SHA1 checksum is never audited, which includes requests with no asset
    // payload.
    if (asset == null) {
      return false;
    }
    else if (asset.getChecksum(HashAlgorithm.SHA1) == null) {
      return false;
    }
    else if (isAssetAuditable(asset.format(), asset.name())) {
      return true;
    }
    return false;
  }

  private boolean isAssetAuditable(String format, String path) {
    List<Pattern> regexps = regexpsByFormat.get(format);
    // The path is not auditable as soon as any pattern fully matches it, because matches() anchors
    // at both ends. For example, ".*\\.pom" matches "a/b/c.pom" but not "c.pom.gz".
    if (regexps != null && !regexps.stream().noneMatch(regexp -> regexp.matcher(path).matches())) {
      return false;
    }
    return true;
  }
}
