/* Stand-in for the host's (Nexus) task base class: a task the scheduler configures and then executes. */
package org.sonatype.nexus.scheduling;

import org.sonatype.goodies.common.ComponentSupport;

public abstract class TaskSupport
    extends ComponentSupport
{
  private TaskConfiguration configuration;

  void configure(final TaskConfiguration configuration) {
    this.configuration = configuration;
  }

  public TaskConfiguration getConfiguration() {
    return configuration;
  }

  /**
   * What the task does, for the log.
   */
  public abstract String getMessage();

  protected abstract Object execute() throws Exception;
}
