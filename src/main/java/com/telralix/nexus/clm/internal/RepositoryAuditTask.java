/*
 * Scheduled task that reads a repository name and an audit timestamp from its configuration, looks
 * up the repository and runs the asset walker over it. An unknown name fails with
 * IllegalArgumentException before any asset is read. The timestamp stays a string here and is
 * parsed by the walker, which treats a missing or invalid value as "audit nothing".
 */
package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.TaskSupport;

/**
 * Repository task to run an audit on the specified repository
 *
 */
@Named
public class RepositoryAuditTask extends TaskSupport {

  /**
   * Configuration key holding the name of the repository to audit; it is read on each call to
   * getRepositoryName.
   */
  public static final String REPOSITORY_NAME_KEY = "repositoryName";

  private final RepositoryManager repositoryManager;

  private final RepositoryAuditFileWalkerProcessor repositoryAuditFileWalkerProcessor;

  /**
   * Configuration key for the audit timestamp, passed on unparsed to the walker.
   */
  public static final String AUDIT_TIMESTAMP_KEY = "auditTimestamp";

  @Inject
  public RepositoryAuditTask(final RepositoryManager repositoryManager,
                             final RepositoryAuditFileWalkerProcessor repositoryAuditFileWalkerProcessor)
  {
    this.repositoryManager = repositoryManager;
    this.repositoryAuditFileWalkerProcessor = repositoryAuditFileWalkerProcessor;
  }

  public String getRepositoryName() {
    return getConfiguration().getString(REPOSITORY_NAME_KEY);
  }

  @Override
  public String getMessage() {
    return "Auditing components in repository " + getRepositoryName();
  }

  @Override
  protected Object execute() throws Exception {
    String evalTimestamp = getConfiguration().getString(AUDIT_TIMESTAMP_KEY);

    log.debug("Audit started for repository {}", getRepositoryName());

    Repository repository = repositoryManager.get(getRepositoryName());
    // The message text is built before the check, even when the repository exists.
    Preconditions.checkArgument(repository != null, "Repository not found: " + getRepositoryName());

    // Any failure from the walker or its batch tasks propagates out of execute and fails the task.
    repositoryAuditFileWalkerProcessor.walk(repository, evalTimestamp);

    return null;
  }
}
