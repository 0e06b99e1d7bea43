// Stand-in for the host platform's locale configuration: one configured language.
package org.welvelix.services.resources;

import java.util.Locale;

public class LocaleConfig {

  private final Locale locale;

  public LocaleConfig(Locale locale) {
    this.locale = locale;
  }

  public Locale getLocale() {
    return locale;
  }
}
