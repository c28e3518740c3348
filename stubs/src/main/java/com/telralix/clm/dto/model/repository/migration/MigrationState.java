/* Stand-in for the IQ Server client library: state of a repository-history migration at IQ Server. */
package com.telralix.clm.dto.model.repository.migration;

public enum MigrationState
{
  RUNNING,
  COMPLETED,
  FAILED
}
