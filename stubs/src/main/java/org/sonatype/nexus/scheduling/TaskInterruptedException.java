/* Stand-in for the host's (Nexus) exception that ends a task whose thread was interrupted or which was
 * cancelled. */
package org.sonatype.nexus.scheduling;

public class TaskInterruptedException
    extends RuntimeException
{
  public TaskInterruptedException(final String message, final boolean cancelled) {
    super(cancelled ? message + " (cancelled)" : message);
  }
}
