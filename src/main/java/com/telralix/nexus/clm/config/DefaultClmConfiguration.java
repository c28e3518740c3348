/*
 * Loads the CLM configuration from the injected clm.xml file on first use, caches it in one
 * Configuration instance, and writes the whole model back to the file after each setter. A
 * missing, unreadable or unparsable file yields a fresh model carrying only MODEL_VERSION, so
 * callers never see a null model. Setters are synchronized and load the model before changing and
 * saving it; getters reach the model through the synchronized loader.
 */
package com.telralix.nexus.clm.config;

import com.telralix.nexus.clm.config.io.xpp3.NexusCLMXpp3Reader;
import com.telralix.nexus.clm.config.io.xpp3.NexusCLMXpp3Writer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.codehaus.plexus.util.IOUtil;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default CLM configuration.
 */
@Named
@Singleton
public class DefaultClmConfiguration {
  private static final Logger log = LoggerFactory.getLogger(DefaultClmConfiguration.class);

  private final File configurationFile;

  private Configuration configuration;

  @Inject
  public DefaultClmConfiguration(@Named("${nexus-work}/conf/clm.xml") final File configurationFile) {
    this.configurationFile = configurationFile;
  }

  /**
   * Reads the file at most once per successful load; after that every caller gets the same cached
   * instance.
   */
  private synchronized Configuration getConfiguration() {
    if (configuration == null) {
      try {
        InputStream input = new BufferedInputStream(new FileInputStream(configurationFile));
        try {
          configuration = new NexusCLMXpp3Reader().read(input);
        } finally {
          IOUtil.close(input);
        }
      }
      catch (FileNotFoundException e) {
        // ignore
      }
      catch (IOException e) {
        log.warn("Could not read CLM configuration file {}", configurationFile, e);
      }
      catch (XmlPullParserException e) {
        log.warn("Could not parse CLM configuration file {}", configurationFile, e);
      }
      // Covers every failure path above, so the method always returns a model.
      if (configuration == null) {
        log.debug("Using default CLM configuration");
        configuration = new Configuration();
        configuration.setVersion(Configuration.MODEL_VERSION);
      }
    }

    return configuration;
  }

  private void save() {
    // Creates the conf directory if needed, so the first save works on a fresh install.
    configurationFile.getParentFile().mkdirs();
    try {
      OutputStream os = new BufferedOutputStream(new FileOutputStream(configurationFile));
      try {
        new NexusCLMXpp3Writer().write(os, configuration);
      }
      finally {
        IOUtil.close(os);
      }
    }
    catch (IOException e) {
      // A failed write is only logged, so the changed value stays in memory but is lost on
      // restart.
      log.error("Could not save CLM configuration file {}", configurationFile, e);
    }
  }

  public String getServerUrl() {
    return getConfiguration().getClmServerUrl();
  }

  public synchronized void setServerUrl(final String url) {
    getConfiguration().setClmServerUrl(url);
    save();
  }

  /**
   * Returns the model's live list, so changes made to it are not written to disk until a setter
   * triggers save().
   */
  public List<CProperty> getAdditionalConfiguration() {
    return getConfiguration().getAdditionalConfiguration();
  }

  public synchronized void setAdditionalConfiguration(final List<CProperty> additionalConfiguration) {
    getConfiguration().setAdditionalConfiguration(additionalConfiguration);
    save();
  }
}
