package com.telralix.nexus.plugins.healthcheck.service;

import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Renders template files with a data model.
 */
public interface TemplateService {

  /**
   * @throws IOException May happen when opening or reading the template file
   * @throws TemplateException Thrown during parsing and interpreting a template file.
   * @return The result of the merging of the template with the data supplied in the dataModel parameter
   */
  public InputStream processTemplate(File file, Map<String, Object> dataModel) throws IOException, TemplateException;

}
