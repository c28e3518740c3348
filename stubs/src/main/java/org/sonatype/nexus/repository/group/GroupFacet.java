/* Stand-in for the host's (Nexus) group facet: the member repositories of a group repository, by name. */
package org.sonatype.nexus.repository.group;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;

public class GroupFacet
{
  private final Repository group;

  private final RepositoryManager repositoryManager;

  private final List<String> memberNames;

  public GroupFacet(final Repository group, final RepositoryManager repositoryManager, final List<String> memberNames) {
    this.group = group;
    this.repositoryManager = repositoryManager;
    this.memberNames = List.copyOf(memberNames);
  }

  /**
   * The direct members that exist, in order.
   */
  public List<Repository> members() {
    return memberNames.stream().map(repositoryManager::get).filter(Objects::nonNull).collect(Collectors.toList());
  }

  /**
   * The group itself, then every member, nested groups' members included.
   */
  public List<Repository> allMembers() {
    List<Repository> all = new ArrayList<>(List.of(group));
    for (Repository member : members()) {
      for (Repository nested : member.optionalFacet(GroupFacet.class).map(GroupFacet::allMembers).orElse(List.of(member))) {
        if (!all.contains(nested)) {
          all.add(nested);
        }
      }
    }
    return all;
  }
}
