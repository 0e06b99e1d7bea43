// Stand-in for the host platform's locale configuration service: the configured languages (setting
// "locales", BCP-47 tags separated by commas) and the default one (setting "locales.default").
package org.welvelix.services.resources;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LocaleConfigService {

  private final List<LocaleConfig> configs;

  private final LocaleConfig       defaultConfig;

  public LocaleConfigService(@Value("${locales:en,fr,es-ES}") String locales,
                             @Value("${locales.default:en}") String defaultLocale) {
    this.configs = Arrays.stream(locales.split(",")).map(tag -> new LocaleConfig(Locale.forLanguageTag(tag.trim()))).toList();
    this.defaultConfig = new LocaleConfig(Locale.forLanguageTag(defaultLocale));
  }

  public List<LocaleConfig> getLocalConfigs() {
    return configs;
  }

  public LocaleConfig getDefaultLocaleConfig() {
    return defaultConfig;
  }
}
