/*
 * Manages repository audit tasks through the scheduler. A repository's audits are found by
 * matching the task type id and the repository name stored in each task's configuration.
 * startAudit and shutdown are synchronized on the manager, so their check-and-submit and cancel
 * loops do not interleave; isAuditRunning only reads.
 */
package com.telralix.nexus.clm.internal;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskScheduler;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Starts, watches and stops the repository audit tasks ({@link RepositoryAuditTaskDescriptor#TYPE_ID}).
 */
@Named
@Singleton
public class FirewallTaskManager
    extends ComponentSupport
{
  private final TaskScheduler taskScheduler;

  @Inject
  public FirewallTaskManager(final TaskScheduler taskScheduler) {
    this.taskScheduler = checkNotNull(taskScheduler);
  }

  /**
   * Audits the assets of the repository not audited since the given timestamp; does nothing while an
   * audit of the repository runs.
   */
  public synchronized void startAudit(final String repositoryName, final String timestamp) {
    // Only a running task blocks a new submit. A task of the same repository that exists but is
    // not running does not, because the check uses isRunning.
    if (isAuditRunning(repositoryName)) {
      log.debug("Audit already running for repository {}", repositoryName);
      return;
    }
    TaskConfiguration config = taskScheduler.createTaskConfigurationInstance(RepositoryAuditTaskDescriptor.TYPE_ID);
    // auditTasks later matches on the repository name written under this key, so both places must
    // use the same key.
    config.setString(RepositoryAuditTask.REPOSITORY_NAME_KEY, repositoryName);
    config.setString(RepositoryAuditTask.AUDIT_TIMESTAMP_KEY, timestamp);
    taskScheduler.submit(config);
    log.debug("Audit started for repository {} since {}", repositoryName, timestamp);
  }

  /**
   * Cancels the audits of the repository; a running one is interrupted.
   */
  public synchronized void shutdown(final String repositoryName) {
    for (TaskInfo task : auditTasks(repositoryName)) {
      log.debug("Cancelling audit of repository {}", repositoryName);
      // Every audit task of the repository is cancelled, whether it is running or not.
      task.cancel();
    }
  }

  public boolean isAuditRunning(final String repositoryName) {
    return auditTasks(repositoryName).stream().anyMatch(TaskInfo::isRunning);
  }

  private List<TaskInfo> auditTasks(final String repositoryName) {
    // A task whose configured repository name is null never matches, because equals is called on
    // the argument.
    return taskScheduler.listsTasks().stream()
        .filter(task -> RepositoryAuditTaskDescriptor.TYPE_ID.equals(task.getConfiguration().getTypeId()) &&
            repositoryName.equals(task.getConfiguration().getString(RepositoryAuditTask.REPOSITORY_NAME_KEY)))
        .collect(Collectors.toList());
  }
}
