/* Stand-in for the IQ Server client library: IQ Server's answer to a migration state request. */
package com.telralix.clm.dto.model.repository.migration;

public class MigrationStatus
{
  private MigrationState state;

  public MigrationState getState() {
    return state;
  }

  public void setState(final MigrationState state) {
    this.state = state;
  }
}
