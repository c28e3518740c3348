/* Stand-in for the host's (Nexus) managed lifecycle annotation: the host starts such components in the order of
 * their phase. */
package org.sonatype.nexus.common.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ManagedLifecycle
{
  Phase phase();

  /**
   * Nexus has more phases; this stub has only SERVICES.
   */
  enum Phase
  {
    SERVICES
  }
}
