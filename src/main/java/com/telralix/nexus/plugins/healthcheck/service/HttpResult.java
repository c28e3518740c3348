/*
 * Wraps an Apache HttpClient response and reads the status, body stream and charset from it on
 * demand. close consumes the entity quietly so its connection is released.
 */
package com.telralix.nexus.plugins.healthcheck.service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;

/**
 * The answer of an HTTP request: status, body and its charset.
 */
public class HttpResult
{
  private final HttpResponse response;

  public HttpResult(final HttpResponse response) {
    this.response = response;
  }

  public boolean isSuccess() {
    // Only the 2xx range counts as success, so 204 passes and 304 does not.
    return getStatusCode() >= 200 && getStatusCode() < 300;
  }

  public int getStatusCode() {
    return response.getStatusLine().getStatusCode();
  }

  public String getStatusText() {
    return response.getStatusLine().getReasonPhrase();
  }

  public InputStream getInputStream() throws IOException {
    HttpEntity entity = response.getEntity();
    // A response without an entity yields an empty stream, so callers need no null check.
    return entity != null ? entity.getContent() : new ByteArrayInputStream(new byte[0]);
  }

  public String getContentCharset() {
    Charset charset = ContentType.getLenientOrDefault(response.getEntity()).getCharset();
    // Falls back to UTF-8 when the content type names no charset.
    return (charset != null ? charset : StandardCharsets.UTF_8).name();
  }

  public void close() {
    EntityUtils.consumeQuietly(response.getEntity());
  }
}
