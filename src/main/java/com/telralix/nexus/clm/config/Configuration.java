/*
 * Holds the CLM settings model: a model version, the CLM server URL, a list of extra name/value
 * properties, and the encoding used when the model is written as XML. The property list is created
 * lazily by its getter. Because add, remove and get all go through that getter, they work on a
 * fresh empty list even after the list was set to null.
 */
package com.telralix.nexus.clm.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Configuration
    implements org.sonatype.configuration.Configuration, Serializable
{

  //----------------------------------------------------------------------------
  //  Class attributes
  //----------------------------------------------------------------------------
  
  private String version;

  /**
   * Stays null until set, and the XML writer then omits the clmServerUrl element.
   */
  private String clmServerUrl;

  /**
   * Recallable property list that is configurable for clients.
   */
  private List<CProperty> additionalConfiguration;

  /**
   * Application configuration model (XML configuration) encoding.
   */
  private String modelEncoding = "UTF-8";

  /**
   * Configuration XML model version.
   */
  public static final String MODEL_VERSION = "1.0.0";

  //----------------------------------------------------------------------------
  //  Business methods
  //----------------------------------------------------------------------------

  public void addAdditionalConfiguration(CProperty cProperty)
  {
    // Goes through the getter so the list exists before adding; as an ArrayList it keeps
    // duplicates and insertion order.
    getAdditionalConfiguration().add( cProperty );
  }

  //----------------------------------------------------------------------------
  //  Accessor methods
  //----------------------------------------------------------------------------

  public List<CProperty> getAdditionalConfiguration()
  {
    // Lazy creation means this getter never returns null, including after
    // setAdditionalConfiguration(null).
    if ( additionalConfiguration == null )
    {
      additionalConfiguration = new ArrayList<CProperty>();
    }
    return additionalConfiguration;
  }

  public String getClmServerUrl() {
    return clmServerUrl;
  }

  public String getModelEncoding() {
    return modelEncoding;
  }

  public String getVersion() {
    return version;
  }

  public void removeAdditionalConfiguration(CProperty cProperty) {
    // Removes only the first element equal to the argument under CProperty's equals, and does
    // nothing if none matches.
    getAdditionalConfiguration().remove( cProperty );
  }

  public void setAdditionalConfiguration(List<CProperty> additionalConfiguration) {
    // Keeps the caller's list itself rather than a copy, so later changes to that list show up in
    // this model.
    this.additionalConfiguration = additionalConfiguration;
  }

  public void setClmServerUrl(String clmServerUrl) {
    this.clmServerUrl = clmServerUrl;
  }

  public void setModelEncoding(String modelEncoding) {
    this.modelEncoding = modelEncoding;
  }

  public void setVersion(String version) {
    this.version = version;
  }

}
