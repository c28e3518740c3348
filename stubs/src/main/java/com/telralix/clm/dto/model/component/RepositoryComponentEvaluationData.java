/* Stand-in for the IQ Server client library: one repository asset sent to IQ Server for evaluation. */
package com.telralix.clm.dto.model.component;

public class RepositoryComponentEvaluationData
{
  public String pathname;

  public String hash;

  public String format;

  /** Optional; when set, IQ Server matches its policy by coordinates as well as by hash. */
  public ComponentIdentifier componentIdentifier;

  public RepositoryComponentEvaluationData() {
  }

  public RepositoryComponentEvaluationData(final String pathname, final String hash, final String format) {
    this.pathname = pathname;
    this.hash = hash;
    this.format = format;
  }
}
