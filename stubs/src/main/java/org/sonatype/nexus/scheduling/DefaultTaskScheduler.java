/* Stand-in for the host's (Nexus) task scheduler implementation: finds the task class of a type id through the
 * task descriptors and gets a new task of that class from the task beans (keyed by class name, the bean name of
 * an @Named task); each run gets a thread of its own. */
package org.sonatype.nexus.scheduling;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.thread.NexusThreadFactory;

import static com.google.common.base.Preconditions.checkArgument;

@Named
@Singleton
public class DefaultTaskScheduler
    extends ComponentSupport
    implements TaskScheduler
{
  private final Map<String, TaskDescriptorSupport> descriptors;

  private final Map<String, Provider<TaskSupport>> tasks;

  private final List<TaskInfo> taskInfos = new CopyOnWriteArrayList<>();

  private final ExecutorService executor =
      Executors.newCachedThreadPool(new NexusThreadFactory("task", "Task-Scheduler", Thread.NORM_PRIORITY, true));

  @Inject
  public DefaultTaskScheduler(final List<TaskDescriptorSupport> descriptors,
                              final Map<String, Provider<TaskSupport>> tasks)
  {
    this.descriptors = descriptors.stream().collect(Collectors.toMap(TaskDescriptorSupport::getId, Function.identity()));
    this.tasks = tasks;
  }

  @Override
  public TaskConfiguration createTaskConfigurationInstance(final String typeId) {
    checkArgument(descriptors.containsKey(typeId), "Unknown task type: %s", typeId);
    return new TaskConfiguration(typeId);
  }

  @Override
  public TaskInfo submit(final TaskConfiguration config) {
    TaskSupport task = tasks.get(descriptors.get(config.getTypeId()).getType().getName()).get();
    task.configure(config);
    FutureTask<Object> future = new FutureTask<>(() -> {
      log.info("Task {} started: {}", config.getTypeId(), task.getMessage());
      try {
        Object result = task.execute();
        log.info("Task {} finished: {}", config.getTypeId(), task.getMessage());
        return result;
      }
      catch (Exception e) {
        log.warn("Task {} failed: {}", config.getTypeId(), task.getMessage(), e);
        throw e;
      }
    });
    TaskInfo taskInfo = new TaskInfo(config, future);
    taskInfos.add(taskInfo);
    executor.execute(future);
    return taskInfo;
  }

  @Override
  public List<TaskInfo> listsTasks() {
    taskInfos.removeIf(taskInfo -> !taskInfo.isRunning());
    return List.copyOf(taskInfos);
  }
}
