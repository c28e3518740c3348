/* Stand-in for the IQ Server client library: a component found in the repository manager, as reported to IQ. */
package com.telralix.clm.dto.model.component;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class ComponentDetails
{
  private long catalogDate;

  private String hash;

  private String identificationSourceComment;

  private ComponentIdentifier componentIdentifier;

  private String matchState;

  private List<String> componentCategories;

  public long getCatalogDate() {
    return catalogDate;
  }

  public void setCatalogDate(final long catalogDate) {
    this.catalogDate = catalogDate;
  }

  public String getHash() {
    return hash;
  }

  public void setHash(final String hash) {
    this.hash = hash;
  }

  public String getIdentificationSourceComment() {
    return identificationSourceComment;
  }

  public void setIdentificationSourceComment(final String identificationSourceComment) {
    this.identificationSourceComment = identificationSourceComment;
  }

  public ComponentIdentifier getComponentIdentifier() {
    return componentIdentifier;
  }

  public void setComponentIdentifier(final ComponentIdentifier componentIdentifier) {
    this.componentIdentifier = componentIdentifier;
  }

  public String getMatchState() {
    return matchState;
  }

  public void setMatchState(final String matchState) {
    this.matchState = matchState;
  }

  public List<String> getComponentCategories() {
    return componentCategories;
  }

  public void setComponentCategories(final List<String> componentCategories) {
    this.componentCategories = componentCategories;
  }

  @JsonIgnore
  public String getVersion() {
    return componentIdentifier == null ? null : componentIdentifier.get("version");
  }
}
