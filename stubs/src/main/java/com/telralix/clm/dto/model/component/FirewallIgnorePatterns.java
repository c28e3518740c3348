/* Stand-in for the IQ Server client library: regexps of paths to ignore, per repository format. */
package com.telralix.clm.dto.model.component;

import java.util.List;
import java.util.Map;

public class FirewallIgnorePatterns
{
  public Map<String, List<String>> regexpsByRepositoryFormat;
}
