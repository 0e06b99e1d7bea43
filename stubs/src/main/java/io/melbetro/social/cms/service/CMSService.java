// Stand-in for the host platform's CMS service: settings kept in memory, and permissions answered
// from the editors and viewers that the host declares for each page.
package io.melbetro.social.cms.service;

import io.melbetro.social.cms.model.CMSSetting;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;
import org.welvelix.services.security.Identity;

@Component
public class CMSService {

  private final Map<String, CMSSetting>  settings = new ConcurrentHashMap<>();

  private final Map<String, Set<String>> editors  = new ConcurrentHashMap<>();

  private final Map<String, Set<String>> viewers  = new ConcurrentHashMap<>();

  /**
   * Declares who may edit and who may view a page; an editor may view it too.
   */
  public void declarePage(String pageReference, Set<String> pageEditors, Set<String> pageViewers) {
    editors.put(pageReference, pageEditors);
    viewers.put(pageReference, pageViewers);
  }

  public boolean hasEditPermission(Identity identity, String pageReference, long spaceId) {
    return pageReference != null && editors.getOrDefault(pageReference, Set.of()).contains(identity.getUserId());
  }

  public boolean hasViewPermission(Identity identity, String pageReference) {
    return hasEditPermission(identity, pageReference, 0)
        || pageReference != null && viewers.getOrDefault(pageReference, Set.of()).contains(identity.getUserId());
  }

  public void saveSettingName(String contentType, String name, String pageReference, long spaceId, long userIdentityId) {
    CMSSetting setting = new CMSSetting();
    setting.setName(name);
    setting.setPageReference(pageReference);
    settings.put(contentType + ":" + name, setting);
  }

  public CMSSetting getSetting(String contentType, String name) {
    return settings.get(contentType + ":" + name);
  }

  public boolean isSettingNameExists(String contentType, String name) {
    return settings.containsKey(contentType + ":" + name);
  }
}
