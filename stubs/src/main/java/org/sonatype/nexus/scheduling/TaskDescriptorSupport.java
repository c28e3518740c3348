/* Stand-in for the host's (Nexus) task descriptor base class: binds a task type id to its task class. The
 * name and visible/exposed flags only matter to the host's UI, which this host does not have. */
package org.sonatype.nexus.scheduling;

public abstract class TaskDescriptorSupport
{
  private final String id;

  private final Class<? extends TaskSupport> type;

  protected TaskDescriptorSupport(final String id,
                                  final Class<? extends TaskSupport> type,
                                  final String name,
                                  final boolean visible,
                                  final boolean exposed)
  {
    this.id = id;
    this.type = type;
  }

  public String getId() {
    return id;
  }

  public Class<? extends TaskSupport> getType() {
    return type;
  }
}
