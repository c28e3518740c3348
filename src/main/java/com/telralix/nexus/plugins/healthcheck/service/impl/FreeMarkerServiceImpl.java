/*
 * Renders a template file with FreeMarker into an in-memory UTF-8 byte stream. Each call builds a
 * fresh Configuration rooted at the template's own directory, so templates are looked up by bare
 * file name and nothing is cached or shared between calls.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.plugins.healthcheck.service.TemplateService;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Implementation of {@link TemplateService} based on <a href="http://freemarker.org/">Free Marker</a>.
 */
@Named("freemarker")
@Singleton
public class FreeMarkerServiceImpl
    implements TemplateService
{

  @Override
  public InputStream processTemplate(final File file, final Map<String, Object> dataModel) throws IOException, TemplateException {
    // The lookup uses only the file name because the configuration's loading directory is already
    // the file's parent.
    Template template = getFreemarkerConfiguration(file).getTemplate(file.getName());
    StringWriter writer = new StringWriter();
    template.process(dataModel, writer);
    // The whole output is buffered in memory before being handed back as a stream.
    return new ByteArrayInputStream(writer.toString().getBytes("UTF-8"));
  }

  private Configuration getFreemarkerConfiguration(final File template) {
    try {
      Configuration cfg = new Configuration();
      cfg.setDirectoryForTemplateLoading(template.getParentFile());
      cfg.setObjectWrapper(new DefaultObjectWrapper());
      cfg.setLocale(Locale.US);
      // With localized lookup off, a name like index.html is not also searched for as a
      // locale-suffixed variant.
      cfg.setLocalizedLookup(false);
      // A decimal pattern with no grouping and up to six fraction digits, so 1234.5 renders as
      // 1234.5 rather than 1,234.5.
      cfg.setNumberFormat("0.######");
      return cfg;
    }
    catch (IOException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

}
