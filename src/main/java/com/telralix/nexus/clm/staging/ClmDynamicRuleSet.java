/*
 * Builds the CLM staging rule for a staging repository, or returns null when CLM should not run.
 * getRuleSet checks the profile's application id and the connector's configured and enabled state,
 * in that order. It then maps the repository's current staging activity to a CLM stage. When every
 * check passes, it returns a one-rule RuleSet whose StagingRule wraps a ClmStagingRuleEvaluator
 * built from the connector's REST and scan settings. A null return adds no CLM rule.
 */
package com.telralix.nexus.clm.staging;

import com.telralix.insight.rm.rest.Stage;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.staging.internal.RepositoryState;
import com.telralix.nexus.staging.internal.activity.ActivityManager;
import com.telralix.nexus.staging.internal.activity.ActivityName;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.rule.DynamicRuleSet;
import com.telralix.nexus.staging.rule.RuleSet;
import com.telralix.nexus.staging.rule.RuleType;
import com.telralix.nexus.staging.rule.StagingRule;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.configuration.application.NexusConfiguration;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.Walker;

/**
 * Rule set checks if repository being staged belongs to a staging profile that has "CLMApplicationID" property set.
 * If CLM is enabled and CLM server is configured, and the current staging activity is close, promote or release,
 * returns {@link RuleSet} with a {@link ClmStagingRuleEvaluator} rule, else returns {@code null}.
 */
@Named
@Singleton
public class ClmDynamicRuleSet
    implements DynamicRuleSet
{

  private static final Logger log = LoggerFactory.getLogger(ClmDynamicRuleSet.class);

  /**
   * Profile property name that ClmStagingProfileValidator prefixes with "properties." to form its
   * validation key.
   */
  public static final String CLM_APPLICATION_ID = "CLMApplicationID";

  private final NexusConfiguration nexusConfiguration;

  private final ClmConnector clmConnector;

  private final Walker walker;

  private final ActivityManager activityManager;

  @Inject
  public ClmDynamicRuleSet(final NexusConfiguration nexusConfiguration,
                           final ClmConnector clmConnector,
                           final Walker walker,
                           final ActivityManager activityManager)
  {
    this.nexusConfiguration = nexusConfiguration;
    this.clmConnector = clmConnector;
    this.walker = walker;
    this.activityManager = activityManager;
  }

  /**
   * One shared rule type for every CLM rule built here; its name, id and description are all the
   * literal "clm".
   */
  private final static RuleType TYPE = new RuleType()
  {
    @Override
    public String getName() {
      return "clm";
    }

    @Override
    public String getId() {
      return "clm";
    }

    @Override
    public String getDescription() {
      return "clm";
    }
  };

  /**
   * Get CLM rule set for the given staging profile.
   *
   * @return CLM rule set, or {@code null} if CLM does not apply.
   */
  @Override
  public RuleSet getRuleSet(
      final CProfile profileModel, final Repository repository,
      final RepositoryState repositoryState,
      final Repository targetRepository)
  {
    // The application id comes from the connector, not from this class. A null id means the
    // profile has no CLM binding, so no further checks or warnings happen.
    final String appId = clmConnector.findApplicationId(profileModel);
    log.debug("CLM application id={}", appId);
    if (appId == null) {
      return null;
    }
    // A profile can carry an id while the server is unset or CLM is switched off. Each case logs a
    // warning naming the profile and yields no rule, so staging proceeds without the CLM check.
    if (!clmConnector.isConfigured()) {
      log.warn("Configured CLM application id={} for Staging Profile id={} but no CLM Server is configured.",
          appId, profileModel.getId());
      return null;
    }
    if (!clmConnector.isEnabled()) {
      log.warn("Configured CLM application id={} for Staging Profile id={} but CLM is disabled.",
          appId, profileModel.getId());
      return null;
    }

    // The activity is looked up by the staging repository's id. Close maps to CLOSE_REPOSITORY,
    // while both promote and release map to RELEASE_REPOSITORY. Any other activity name leaves
    // stage null.
    final ActivityManager.ActivityRecorder currentActivity = activityManager.current(repository.getId());
    final String activityName = currentActivity.activityName();
    Stage stage = null;
    if (ActivityName.close.matches(activityName)) {
      stage = Stage.CLOSE_REPOSITORY;
    }
    else if (ActivityName.promote.matches(activityName) || ActivityName.release.matches(activityName)) {
      stage = Stage.RELEASE_REPOSITORY;
    }
    log.debug("Staging activity name={} clm application stage={}", activityName, stage);
    // Activities other than close, promote and release get no CLM rule at all.
    if (stage == null) {
      return null;
    }

    final RuleSet ruleSet = new RuleSet("clm", "clm");
    // The evaluator receives the Nexus temporary directory as scan work space and the connector
    // configuration's properties as scan options.
    final ClmStagingRuleEvaluator evaluator =
        new ClmStagingRuleEvaluator(appId, stage, clmConnector.getRestConfiguration(),
            nexusConfiguration.getTemporaryDirectory(), clmConnector.getConfiguration().getProperties());
    // The walker is handed over by setter after construction, so it must be set before the rule
    // set is returned.
    evaluator.setWalker(walker);
    // A single rule with id "clm", bound to the source repository, its state and the target
    // repository.
    ruleSet.add(new StagingRule("clm", TYPE, repository, repositoryState, targetRepository, evaluator));
    return ruleSet;
  }
}
