package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.plugins.healthcheck.service.SecurityService;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.UnavailableSecurityManagerException;
import org.apache.shiro.subject.Subject;

/**
 * Logged in means the servlet container authenticated the request, or the current shiro subject is
 * authenticated or remembered; without a security manager nobody else is logged in.
 */
@Named
@Singleton
public class SecurityServiceImpl
    implements SecurityService
{
  @Override
  public boolean isAnonymousUser(final HttpServletRequest request) {
    if (request.getUserPrincipal() != null) {
      return false;
    }
    try {
      Subject subject = SecurityUtils.getSubject();
      return !subject.isAuthenticated() && !subject.isRemembered();
    }
    catch (UnavailableSecurityManagerException e) {
      return true;
    }
  }
}
