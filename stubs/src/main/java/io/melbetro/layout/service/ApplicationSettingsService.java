// Stand-in for the host platform's application settings service: keeps the plugins by portlet name
// and which window owns each setting name, in memory.
package io.melbetro.layout.service;

import io.melbetro.layout.model.ApplicationSettingsContext;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class ApplicationSettingsService {

  private final Map<String, ApplicationSettingsPlugin> plugins = new ConcurrentHashMap<>();

  private final Map<String, Long>                      owners  = new ConcurrentHashMap<>();

  public void addPlugin(ApplicationSettingsPlugin plugin) {
    plugins.put(plugin.getPortletName(), plugin);
  }

  public ApplicationSettingsPlugin getPlugin(String portletName) {
    return plugins.get(portletName);
  }

  /**
   * Writes the keys into the window's preferences (a null value removes a key) and makes the
   * window the owner of its setting name.
   */
  public void markOwner(ApplicationSettingsContext context, Map<String, String> keys) {
    keys.forEach((key, value) -> {
      if (value == null) {
        context.getPreferences().remove(key);
      } else {
        context.getPreferences().put(key, value);
      }
    });
    owners.put(context.getPreferences().get("name"), context.getApplicationId());
  }

  public boolean isOwner(ApplicationSettingsContext context) {
    String name = context.getPreferences().get("name");
    return name != null && Objects.equals(owners.get(name), context.getApplicationId());
  }
}
