// Stand-in for the host platform's application settings context: the portlet window whose settings
// drawer is open, with its preferences, the page it renders on and the user who edits it.
package io.melbetro.layout.model;

import java.util.Map;

public class ApplicationSettingsContext {

  private final long                applicationId;

  private final Map<String, String> preferences;

  private boolean                   siteContainer;

  private String                    pageReference;

  private final long                spaceId;

  private String                    username;

  public ApplicationSettingsContext(long applicationId,
                                    String contentId,
                                    Map<String, String> preferences,
                                    boolean siteContainer,
                                    boolean editMode,
                                    String siteType,
                                    String siteName,
                                    String pageReference,
                                    long spaceId,
                                    String username) {
    this.applicationId = applicationId;
    this.preferences = preferences;
    this.siteContainer = siteContainer;
    this.pageReference = pageReference;
    this.spaceId = spaceId;
    this.username = username;
  }

  public long getApplicationId() {
    return applicationId;
  }

  public Map<String, String> getPreferences() {
    return preferences;
  }

  public boolean isSiteContainer() {
    return siteContainer;
  }

  public void setSiteContainer(boolean siteContainer) {
    this.siteContainer = siteContainer;
  }

  public String getPageReference() {
    return pageReference;
  }

  public void setPageReference(String pageReference) {
    this.pageReference = pageReference;
  }

  public long getSpaceId() {
    return spaceId;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }
}
