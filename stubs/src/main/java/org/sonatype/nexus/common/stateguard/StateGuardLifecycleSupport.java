/* Stand-in for the host's (Nexus) lifecycle base class: start() and stop() run doStart() and doStop() once
 * each, in that order. */
package org.sonatype.nexus.common.stateguard;

import org.sonatype.goodies.common.ComponentSupport;

public abstract class StateGuardLifecycleSupport
    extends ComponentSupport
{
  private enum State
  {
    NEW, STARTED, STOPPED
  }

  private State state = State.NEW;

  /**
   * Starts a new component; does nothing otherwise.
   */
  public synchronized void start() throws Exception {
    if (state == State.NEW) {
      doStart();
      state = State.STARTED;
    }
  }

  /**
   * Stops a started component; does nothing otherwise.
   */
  public synchronized void stop() throws Exception {
    if (state == State.STARTED) {
      state = State.STOPPED;
      doStop();
    }
  }

  protected void doStart() throws Exception {
  }

  protected void doStop() throws Exception {
  }
}
