/* Stand-in for the host's (Nexus) task scheduler: runs tasks by their type id in the background. */
package org.sonatype.nexus.scheduling;

import java.util.List;

public interface TaskScheduler
{
  /**
   * Fails with IllegalArgumentException for an unknown type id.
   */
  TaskConfiguration createTaskConfigurationInstance(String typeId);

  /**
   * Runs a new task of the configuration's type with that configuration on a background thread.
   */
  TaskInfo submit(TaskConfiguration config);

  /**
   * The submitted tasks that have not ended yet.
   */
  List<TaskInfo> listsTasks();
}
