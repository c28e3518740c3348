/* Stand-in for the host's (Nexus) task info: a submitted task run. */
package org.sonatype.nexus.scheduling;

import java.util.concurrent.Future;

public class TaskInfo
{
  private final TaskConfiguration configuration;

  private final Future<?> future;

  TaskInfo(final TaskConfiguration configuration, final Future<?> future) {
    this.configuration = configuration;
    this.future = future;
  }

  public TaskConfiguration getConfiguration() {
    return configuration;
  }

  /**
   * True until the run has ended (also when it waits for a thread).
   */
  public boolean isRunning() {
    return !future.isDone();
  }

  /**
   * Cancels the run; a running task is interrupted.
   */
  public void cancel() {
    future.cancel(true);
  }
}
