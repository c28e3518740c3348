/* Stand-in for the IQ Server client library: paths of the components released from quarantine. */
package com.telralix.clm.dto.model.component;

import java.util.Set;

public class UnquarantinedComponents
{
  public Set<String> pathnames;
}
