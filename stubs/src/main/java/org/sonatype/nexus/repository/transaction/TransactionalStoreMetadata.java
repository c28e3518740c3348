/* Stand-in for the host's (Nexus) @TransactionalStoreMetadata marker: its `operation` is the plain transactional one. */
package org.sonatype.nexus.repository.transaction;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.sonatype.nexus.transaction.Operations;
import org.sonatype.nexus.transaction.Transactional;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TransactionalStoreMetadata
{
  Operations<RuntimeException> operation = Transactional.operation;
}
