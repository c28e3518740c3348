package com.telralix.nexus.clm.rest;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.telralix.nexus.clm.config.CProperty;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The {@link ClmPropertiesConverterUtil} class is an utility class to convert {@link CProperty properties}
 * to and from {@link Properties} format.
 */
public class ClmPropertiesConverterUtil
{
  
  private ClmPropertiesConverterUtil() {
    //nothing to do
  }
  
  /**
   * Converts a {@link List} of {@link CProperty CProperties} to a {@link String} representation.
   * 
   * @param clmConfiguration
   *        a list of {@link CProperty CProperties}; should not be null
   * @return a string representation of the serialized properties
   */
  public static String convert(final List<CProperty> clmConfiguration) {
    StringBuilder builder = new StringBuilder();
    for (CProperty cProperty : clmConfiguration) {
      // Each entry becomes one "name=value" line. For example, name "a" with value "1" gives
      // "a=1". A name or value that itself holds "=" or the line separator cannot be split back
      // apart without ambiguity.
      builder.append(Joiner.on("=").join(cProperty.getName(), cProperty.getValue()));
      // The separator also follows the last entry, so an empty list gives an empty string and two
      // entries end in a separator.
      builder.append(ClmConfigurationResource.LINE_SEP);
    }
    return builder.toString();
  }
  
  /**
   * Converts a {@link Properties} to a {@link List} of {@link CProperty CProperties}.
   * 
   * @param clmConfiguration
   *        a {@link Properties} to be converted; should not be null
   * @return a {@link List} of converted {@link CProperty CProperties}
   */
  public static List<CProperty> convert(final Properties clmConfiguration) {
    List<CProperty> properties = Lists.newArrayList();
    
    // Properties is a hash table, so the output order does not follow the insertion order or the
    // file order.
    for (Map.Entry<Object, Object> entry : clmConfiguration.entrySet()) {
      CProperty cProperty = new CProperty();
      // toString is called on every key and value, so a non-String entry is turned into its string
      // form rather than rejected.
      cProperty.setName(entry.getKey().toString());
      cProperty.setValue(entry.getValue().toString());
      
      properties.add(cProperty);
    }
    
    return properties;
  }
  
  /**
   * Converts a {@link List} of {@link CProperty CProperties} to {@link Properties}.
   * 
   * @param additionalConfiguration
   *        a list of {@link CProperty CProperties}; should not be null
   * @return the converted {@link Properties}
   */
  public static Properties convertToProperties(final List<CProperty> additionalConfiguration) {
    Properties properties = new Properties();
    for (CProperty cProperty : additionalConfiguration) {
      // A duplicate name keeps only its last value. Properties is a Hashtable, so a null name or
      // value throws NullPointerException.
      properties.put(cProperty.getName(), cProperty.getValue());
    }
    return properties;
  }

}
