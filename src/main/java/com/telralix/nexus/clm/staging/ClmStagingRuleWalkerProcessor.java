/*
 * Runs a CLM policy check over a Maven staging repository as part of a staging rule. While the
 * walker visits files, processFileItem adds each file that resolves to Maven coordinates to one
 * shared ScanConfiguration. afterWalk, called once after the walk, then runs the server steps in
 * order. It fetches proprietary config, builds a scan file, uploads it, waits the server's
 * reported delay and evaluates policies for the chosen stage. The outcome is written as a success
 * or failure, plus a report URL, into the RuleResult from the base class.
 */
package com.telralix.nexus.clm.staging;

import com.telralix.clm.dto.model.ScanReceipt;
import com.telralix.clm.dto.model.policy.PolicyEvaluationResult;
import com.telralix.insight.rm.rest.RestClient;
import com.telralix.insight.rm.rest.RestClientConfiguration;
import com.telralix.insight.rm.rest.RestClientFactory;
import com.telralix.insight.rm.rest.Stage;
import com.telralix.insight.rm.scan.RepositoryItem;
import com.telralix.insight.rm.scan.ScanConfiguration;
import com.telralix.insight.rm.scan.ScanFactory;
import com.telralix.nexus.staging.rule.AbstractRule;
import com.telralix.nexus.staging.rule.AbstractStagingRuleWalkerProcessor;
import com.telralix.nexus.staging.rule.RuleResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.proxy.attributes.inspectors.DigestCalculatingInspector;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.nexus.proxy.maven.gav.GavCalculator;
import org.sonatype.nexus.proxy.walker.WalkerContext;

/**
 * Calculate CLM policy for all artifacts in staging repository during staging rule execution.
 */
public class ClmStagingRuleWalkerProcessor
    extends AbstractStagingRuleWalkerProcessor
{

  private static final Logger log = LoggerFactory.getLogger(ClmStagingRuleWalkerProcessor.class);

  private final String appId;

  private final ScanConfiguration scanConfig;

  private final GavCalculator gavCalculator;

  /**
   * Unlike the other fields this one is not final, though it is only assigned in the constructor.
   */
  private RestClientConfiguration clmServerConfig;

  private final Stage stage;

  public ClmStagingRuleWalkerProcessor(final MavenRepository repository,
                                       final RuleResult ruleResult,
                                       final String appId,
                                       final Stage stage,
                                       final RestClientConfiguration clmServerConfig,
                                       final File tempDir,
                                       final Properties properties)
  {
    super(repository, ruleResult);
    this.appId = appId;
    this.stage = stage;
    this.clmServerConfig = clmServerConfig;
    // The scan configuration lives as long as the processor and accumulates items across the whole
    // walk. It records the repository's id, content class id and name, and takes the temp dir as
    // work space and the properties as scan options.
    scanConfig = new ScanConfiguration();
    scanConfig.setRepository(repository.getId(), repository.getRepositoryContentClass().getId(), repository.getName());
    scanConfig.setWorkDir(tempDir);
    scanConfig.setScanOptions(properties);
    gavCalculator = repository.getGavCalculator();
  }

  @Override
  protected void processFileItem(final WalkerContext context, final StorageFileItem fItem) throws Exception {
    // convert repository path to gav
    final Gav gav = gavCalculator.pathToGav(fItem.getPath());
    // gav is null for example for files like maven-metadata
    if (gav != null) {
      final RepositoryItem.MavenCoords coords =
          new RepositoryItem.MavenCoords(gav.getGroupId(), gav.getArtifactId(), gav.getVersion(), gav.getClassifier(),
              gav.getExtension());
      // The item wraps the storage file without reading it. Content is opened only when the scan
      // asks for a stream, and the SHA-1 is read from the item's stored attributes under the
      // digest key.
      final RepositoryItem item = new RepositoryItem()
      {

        @Override
        public String getPath() {
          return fItem.getPath();
        }

        @Override
        public Coords getCoordinates() {
          return coords;
        }

        @Override
        public InputStream newInputStream() throws IOException {
          return fItem.getInputStream();
        }

        @Override
        public String getSha1() {
          return fItem.getRepositoryItemAttributes().get(DigestCalculatingInspector.DIGEST_SHA1_KEY);
        }

      };
      // Only files with Maven coordinates enter the scan; metadata and other non-artifact paths
      // are skipped.
      scanConfig.addItem(item);
    }
  }

  @Override
  public void afterWalk(final WalkerContext context) {
    try {
      // A new REST client is created for each walk from the server configuration given at
      // construction.
      final RestClient.Base restClient = new RestClientFactory().forConfiguration(clmServerConfig);

      // setting proprietary configuration obtained from the CLM server
      scanConfig.setProprietaryConfig(restClient.getProprietaryConfiguration());

      // Cancellation is checked before and after scan generation, and again after the wait, so a
      // cancelled rule stops before the next costly step.
      AbstractRule.ensureNotCanceled();
      // generate InsightRM scan
      final File scanFile = new ScanFactory().forConfiguration(scanConfig);
      AbstractRule.ensureNotCanceled();

      final RestClient.App app = restClient.forApplication(appId);
      // upload scan to CLM server
      final ScanReceipt scanReceipt = app.uploadScan(scanFile);

      // wait until scan executed by policy
      try {
        log.debug("Waiting on scan results for {} s", scanReceipt.getTimeToReport());
        // timeToReport is in seconds; a value of 5 sleeps 5000 ms. Multiplying by 1000L keeps the
        // arithmetic in long.
        Thread.sleep(scanReceipt.getTimeToReport() * 1000L);
      }
      catch (InterruptedException e) {
        // The interrupt flag is restored, and processing still goes on to fetch the policy result.
        Thread.currentThread().interrupt();
      }
      AbstractRule.ensureNotCanceled();

      // build report url
      final String reportUrl = clmServerConfig.getServerUrl() + "/" + scanReceipt.getReportUrl();
      // The URL is the server URL, a slash, then the receipt's relative report path. It is stored
      // as a rule property before the policies are evaluated.
      getRuleResult().addProperty("appScan.url", reportUrl);
      // get CLM policy result
      final PolicyEvaluationResult policyEvaluation = app.forScan(scanReceipt.getScanId()).evaluatePolicies(stage);
      // process policy data
      if (PolicyAlertUtil.mapPolicyDetails(getRuleResult(), policyEvaluation)) {
        getRuleResult().addSuccess(
            String.format("Successfully evaluated CLM policy %s, see %s for more details", appId, reportUrl));
      }
      else {
        getRuleResult()
            .addFailure(String.format("CLM policy %s violated, see %s for more details", appId, reportUrl));
      }
    }
    catch (IOException e) {
      // Only IOException is caught here. The message is HTML-escaped, logged with the stack trace
      // and recorded as a rule failure, while other exceptions leave the method.
      final String message = String.format("CLM policy communication failure with server %s: %s",
          clmServerConfig.getServerUrl(), StringEscapeUtils.escapeHtml(e.getMessage()));
      log.error(message, e);
      getRuleResult().addFailure(message);
    }
  }
}
