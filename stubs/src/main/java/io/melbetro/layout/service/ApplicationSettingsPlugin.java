// Stand-in for the host platform's application settings plugin type: what a portlet's settings
// drawer calls.
package io.melbetro.layout.service;

import io.melbetro.layout.model.ApplicationSettingsContext;

import java.util.Map;

public interface ApplicationSettingsPlugin {

  String getPortletName();

  boolean isConfigurableInSiteContainer();

  Map<String, Object> getSettingsSchema();

  Map<String, Object> read(ApplicationSettingsContext context) throws IllegalAccessException;

  void validate(ApplicationSettingsContext context, Map<String, Object> settings) throws IllegalAccessException;

  void apply(ApplicationSettingsContext context, Map<String, Object> settings) throws IllegalAccessException;
}
