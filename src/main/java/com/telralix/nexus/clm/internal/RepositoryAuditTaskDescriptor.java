/*
 * Registers RepositoryAuditTask under a fixed type id with the display name "Repository Audit".
 */
package com.telralix.nexus.clm.internal;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.scheduling.TaskDescriptorSupport;

/**
 * @see RepositoryAuditTask
 *
 */
@Named
@Singleton
public class RepositoryAuditTaskDescriptor extends TaskDescriptorSupport {
  /**
   * Type id under which the task is registered.
   */
  public static final String TYPE_ID = "firewall.audit";

  public RepositoryAuditTaskDescriptor() {
    super(TYPE_ID, RepositoryAuditTask.class, "Repository Audit", true, false);
  }
}
