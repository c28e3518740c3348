/* Stand-in for the IQ Server client library: IQ Server's verdict for one evaluated asset. */
package com.telralix.clm.dto.model.component;

public class RepositoryComponentEvaluationResult
{
  public String pathname;

  public boolean quarantine;
}
