// Stand-in for the host platform's site configuration: the type name of a portal site.
package org.welvelix.portal.config.model;

public class PortalConfig {

  public static final String PORTAL_TYPE = "portal";

  private PortalConfig() {
  }
}
