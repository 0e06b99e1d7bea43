/*
 * Shared string constants for the wiki home page's names and its title.
 */
package org.welvelix.wiki.utils;

public interface WikiConstants {
  public static final String WIKI_HOME_NAME          = "Home";

  public static final String WIKI_NEW_HOME_NAME      = "homeNote";

  public static final String WIKI_HOME_TITLE         = "Home";
}
