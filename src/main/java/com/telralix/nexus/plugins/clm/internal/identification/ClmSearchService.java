package com.telralix.nexus.plugins.clm.internal.identification;

import com.telralix.clm.dto.model.component.ComponentDetails;
import com.telralix.clm.dto.model.component.ComponentIdentifier;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Defines a set of operations to search component data.
 */
public interface ClmSearchService {
  /**
   * Returns a list of {@link ComponentDetails} components with the given hashes.
   *
   * @param hashes list of hashes
   * @return list of {@link ComponentDetails} with the given hashes
   */
  List<ComponentDetails> identify(List<String> hashes);

  /**
   * Returns a list of {@link ComponentDetails} for the given {@link ComponentIdentifier}.
   *
   * @param identifier a {@link ComponentIdentifier}
   * @param hash the hash value to be associated with the returned {@link ComponentIdentifier}
   * @return list of {@link ComponentDetails} with the given component identifier
   */
  List<ComponentDetails> getVersions(ComponentIdentifier identifier, @Nullable String hash);
}
