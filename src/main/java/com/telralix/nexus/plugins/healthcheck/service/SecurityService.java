package com.telralix.nexus.plugins.healthcheck.service;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells whether the user behind a request is logged in.
 */
public interface SecurityService
{
  boolean isAnonymousUser(HttpServletRequest request);
}
