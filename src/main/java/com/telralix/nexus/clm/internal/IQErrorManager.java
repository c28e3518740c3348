/*
 * Keeps the latest IQ Server error message for each repository. Each new error replaces the
 * previous message, and reset clears it. Both add methods build a sentence that ends by pointing
 * to the logs.
 */
package com.telralix.nexus.clm.internal;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Named;
import javax.inject.Singleton;

import org.codehaus.plexus.util.StringUtils;

@Named
@Singleton
public class IQErrorManager {

  private ConcurrentMap<String, String> errorMessageMap = new ConcurrentHashMap<String, String>();

  public void reset(String repositoryName) {
    errorMessageMap.remove(repositoryName);
  }

  /**
   * Example: an exception whose message is Connection refused gives "Error communicating with IQ
   * Server: Connection refused. Please check the logs for details." A message already ending in a
   * period gets no second one.
   */
  public void addErrorMessage(String repositoryName, Exception e) {
    String message = "Error communicating with IQ Server";
    if (StringUtils.isNotEmpty(e.getMessage())) {
      message += ": " + e.getMessage();
    }
    if (!message.endsWith(".")) {
      message += '.';
    }
    message += " Please check the logs for details.";
    errorMessageMap.put(repositoryName, message);
  }

  public void addErrorMessage(String repositoryName, String errorMessage) {
    // This variant adds the period even if errorMessage already ends with one.
    errorMessageMap.put(repositoryName,
        "Error communicating with IQ Server: " + errorMessage + ". Please check the logs for details.");
  }

  public String getErrorMessage(String repositoryName) {
    return errorMessageMap.get(repositoryName);
  }
}
