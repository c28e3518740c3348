/* Stand-in for the IQ Server client library: IQ Server's verdicts for a batch of evaluated assets. */
package com.telralix.clm.dto.model.component;

import java.util.List;

public class RepositoryComponentEvaluationResultList
{
  public List<RepositoryComponentEvaluationResult> results;
}
