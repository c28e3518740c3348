package com.telralix.nexus.plugins.healthcheck.dto;

import java.util.List;
import java.util.Map;

/**
 * License and security data of one GAV, as the health-check data server sends it in JSON.
 */
public class GAVDetails
{
  private String groupId;

  private String artifactId;

  private String version;

  /**
   * Numeric threat level; its name is in licenseThreatName. A missing value reads as 0.
   */
  private int licenseThreatLevelId;

  private String licenseThreatName;

  /**
   * There are no setters; the fields are filled from JSON. Lists left out of the JSON stay null.
   */
  private List<String> declaredLicenses;

  private List<String> observedLicenses;

  /**
   * One map per security issue, e.g. reference, severity and url.
   */
  private List<Map<String, Object>> securityDetails;

  public String getGroupId() {
    return groupId;
  }

  public String getArtifactId() {
    return artifactId;
  }

  public String getVersion() {
    return version;
  }

  public int getLicenseThreatLevelId() {
    return licenseThreatLevelId;
  }

  public String getLicenseThreatName() {
    return licenseThreatName;
  }

  public List<String> getDeclaredLicenses() {
    return declaredLicenses;
  }

  public List<String> getObservedLicenses() {
    return observedLicenses;
  }

  public List<Map<String, Object>> getSecurityDetails() {
    return securityDetails;
  }
}
