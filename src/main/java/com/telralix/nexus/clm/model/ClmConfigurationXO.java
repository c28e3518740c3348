/*
 * Carries CLM connection settings (URL, timeout, a properties string, an enabled flag and
 * credentials) as a data object that both JAXB and Jackson map to XML or JSON under the same
 * element names. JAXB reads the private fields directly, while the with* methods call the matching
 * setters and return the same instance, so several settings can be set in one chained expression.
 */
package com.telralix.nexus.clm.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means JAXB ignores the getters and setters; propOrder fixes the XML element order
 * to the listed sequence.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "clmConfiguration", propOrder = {
    "url",
    "timeout",
    "properties",
    "enabled",
    "username",
    "password"
})
@XmlRootElement(name = "clmConfiguration")
public class ClmConfigurationXO
{
  // required = true marks url as mandatory in the generated schema; properties, username and
  // password carry the same flag, timeout and enabled do not.
  @XmlElement(required = true)
  @JsonProperty("url")
  private String url;

  // Boxed Integer, so an absent timeout stays null rather than becoming zero.
  @JsonProperty("timeout")
  private Integer timeout;

  @XmlElement(required = true)
  @JsonProperty("properties")
  private String properties;

  // Boxed Boolean that is null when not supplied; unboxing it without a null check would throw.
  @JsonProperty("enabled")
  private Boolean enabled;

  @XmlElement(required = true)
  @JsonProperty("username")
  private String username;

  @XmlElement(required = true)
  @JsonProperty("password")
  private String password;

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public Integer getTimeout() {
    return timeout;
  }

  public void setTimeout(Integer timeout) {
    this.timeout = timeout;
  }

  public String getProperties() {
    return properties;
  }

  public void setProperties(String properties) {
    this.properties = properties;
  }

  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  // Mutates this object and returns it, so new ClmConfigurationXO().withUrl(u).withTimeout(30)
  // yields one instance with both values set.
  public ClmConfigurationXO withUrl(String url) {
    this.setUrl(url);
    return this;
  }

  public ClmConfigurationXO withTimeout(Integer timeout) {
    this.setTimeout(timeout);
    return this;
  }

  public ClmConfigurationXO withProperties(String properties) {
    this.setProperties(properties);
    return this;
  }

  public ClmConfigurationXO withEnabled(Boolean enabled) {
    this.setEnabled(enabled);
    return this;
  }

  public ClmConfigurationXO withUsername(String username) {
    this.setUsername(username);
    return this;
  }

  public ClmConfigurationXO withPassword(String password) {
    this.setPassword(password);
    return this;
  }
}
