/*
 * Settings drawer for the NotePageView portlet. After injection it registers itself by portlet
 * name. Both validate and apply go through check, which resolves the user and enforces page and
 * edit rights. check then loads the window from its preferences (a stored note page by name, else
 * the JSON initial data) and accepts only known keys with fitting values. apply then chooses a
 * language, skips unchanged content, and asks target for the name to write to. It writes the page
 * or a translation and, when the name changed, records the new name and ownership through
 * ApplicationSettingsService.
 */
package io.melbetro.notes.plugin;

import static io.melbetro.notes.service.NotePageViewService.CONTENT_TYPE;

import io.melbetro.layout.model.ApplicationSettingsContext;
import io.melbetro.layout.service.ApplicationSettingsPlugin;
import io.melbetro.layout.service.ApplicationSettingsService;
import io.melbetro.notes.model.NotePageData;
import io.melbetro.notes.service.NotePageViewService;
import io.melbetro.social.cms.model.CMSSetting;
import io.melbetro.social.cms.service.CMSService;
import io.melbetro.social.util.JsonUtils;

import jakarta.annotation.PostConstruct;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.welvelix.portal.config.UserACL;
import org.welvelix.services.resources.LocaleConfigService;
import org.welvelix.services.security.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.wiki.model.Page;

/**
 * The settings drawer of the note page view portlet: its note, in the default language or as a
 * translation. A window writes in place only on a setting that it owns and that hangs on its own
 * page; else its first write goes to a new setting, onto a copy of its note or of its initial data.
 */
@Component
public class NotePageViewApplicationSettingsPlugin implements ApplicationSettingsPlugin {

  /**
   * Preference key of the window's setting name. Once present, it wins over the initial data.
   */
  private static final String        NAME              = "name";

  /**
   * Preference key of the initial data as JSON. It is read only while the window has no name, and
   * apply removes it when a name is assigned.
   */
  private static final String        INITIAL_DATA      = "data.init";

  private static final String        CONTENT           = "content";

  private static final String        LANG              = "lang";

  private static final String        NOTE_ID           = "note_id";

  private static final String        NOT_ALLOWED       = "not allowed: application";

  private static final String        SITE_WITHOUT_PAGE = "not configurable before the site has a page: application";

  private static final String        NOT_ACCEPTED      = "value is not accepted for ";

  @Autowired
  private NotePageViewService        notePageViewService;

  @Autowired
  private CMSService                 cmsService;

  @Autowired
  private UserACL                    userAcl;

  @Autowired
  private IdentityManager            identityManager;

  @Autowired
  private LocaleConfigService        localeConfigService;

  @Autowired
  private ApplicationSettingsService applicationSettingsService;

  /**
   * The window's identity, its setting name, and its stored note page or, without a name, its
   * initial data.
   */
  private record Window(Identity identity, String name, Page page, NotePageData data) {
  }

  /**
   * Registration under getPortletName is how ApplicationSettingsService.getPlugin finds this
   * drawer.
   */
  @PostConstruct
  public void init() {
    if (applicationSettingsService != null) {
      applicationSettingsService.addPlugin(this);
    }
  }

  @Override
  public String getPortletName() {
    return "NotePageView";
  }

  @Override
  public boolean isConfigurableInSiteContainer() {
    return true;
  }

  /**
   * additionalProperties false matches accepted, which refuses every key but these three. The
   * LinkedHashMap keeps the order content, lang, note_id.
   */
  @Override
  public Map<String, Object> getSettingsSchema() {
    Map<String, Object> properties = new LinkedHashMap<>();
    properties.put(CONTENT, Map.of("type", "string"));
    properties.put(LANG, Map.of("type", "string"));
    properties.put(NOTE_ID, Map.of("type", "integer"));
    return Map.of("type", "object", "properties", properties, "additionalProperties", false);
  }

  /**
   * With a loaded page, this returns its id and content; an empty string stands in for null
   * content, so Map.of never gets a null. Without a page, it returns the "" (default language)
   * entry of the initial data. The result is null when there is no data or no pages. For example,
   * pages {"": "<p>x</p>"} read as {content: "<p>x</p>"}.
   */
  @Override
  public Map<String, Object> read(ApplicationSettingsContext context) throws IllegalAccessException {
    Window window = load(context, identity(context));
    if (window.page() != null) {
      return Map.of(NOTE_ID, Long.valueOf(window.page().getId()), CONTENT, contentOf(window.page()));
    }
    Map<String, String> pages = pages(window);
    return pages == null || pages.isEmpty() ? null : Map.of(CONTENT, pages.getOrDefault("", ""));
  }

  @Override
  public void validate(ApplicationSettingsContext context, Map<String, Object> settings) throws IllegalAccessException {
    check(context, settings);
  }

  @Override
  public void apply(ApplicationSettingsContext context, Map<String, Object> settings) throws IllegalAccessException {
    // check runs first, so a bad key throws before any write. Settings with no string content,
    // such as lang alone, pass and then write nothing.
    Window window = check(context, settings);
    if (!(settings.get(CONTENT) instanceof String content)) {
      return;
    }
    // toLanguageTag gives hyphenated tags. Both the default and the requested language become
    // underscored, so "pt-BR" compares as "pt_BR".
    String defaultLang = defaultLanguage().replace('-', '_');
    String lang = Objects.toString(settings.get(LANG), defaultLang).replace('-', '_');
    // Example with default "en" and no lang given: lang becomes "en". If there is no "en" version,
    // the branch below switches the write to the page itself.
    String current = current(window, lang);
    if (current == null && lang.equals(defaultLang)) {
      // The default language without a version of its own is the note page itself
      lang = null;
      current = current(window, null);
    }
    // A missing version counts as "", so empty content on a window with nothing stored writes
    // nothing and creates no setting.
    if (content.equals(Objects.toString(current, ""))) {
      return;
    }
    String name = target(context, window);
    if (lang == null) {
      notePageViewService.saveNotePage(name, content, null, window.identity());
    } else {
      notePageViewService.createNoteTranslation(name, content, lang, window.identity());
    }
    // HashMap is used because a null value tells markOwner to remove data.init, and Map.of rejects
    // nulls.
    if (!name.equals(window.name())) {
      Map<String, String> keys = new HashMap<>();
      keys.put(NAME, name);
      if (context.getPreferences().containsKey(INITIAL_DATA)) {
        keys.put(INITIAL_DATA, null);
      }
      applicationSettingsService.markOwner(context, keys);
    }
  }

  /**
   * The order of failures is: a blank user gives IllegalAccessException; a site container without
   * a page gives IllegalArgumentException; no edit right gives IllegalAccessException; then the
   * first unaccepted key gives IllegalArgumentException. An empty settings map passes.
   */
  private Window check(ApplicationSettingsContext context, Map<String, Object> settings) throws IllegalAccessException {
    Identity identity = identity(context);
    if (context.isSiteContainer() && context.getPageReference() == null) {
      throw new IllegalArgumentException(SITE_WITHOUT_PAGE);
    }
    if (!cmsService.hasEditPermission(identity, context.getPageReference(), context.getSpaceId())) {
      throw new IllegalAccessException(NOT_ALLOWED);
    }
    Window window = load(context, identity);
    for (Map.Entry<String, Object> setting : settings.entrySet()) {
      if (!accepted(window, setting.getKey(), setting.getValue())) {
        throw new IllegalArgumentException(NOT_ACCEPTED + setting.getKey());
      }
    }
    return window;
  }

  /**
   * lang must be a configured tag. Beyond that, the window needs a note page, or initial data with
   * a default ("") entry, unless lang is the default itself; a window with neither accepts only
   * the default. note_id may be an Integer or a Long but must equal the loaded page's id, so it
   * can confirm the page but never change it.
   */
  private boolean accepted(Window window, String key, Object value) {
    return switch (key) {
    case CONTENT -> value instanceof String;
    case LANG -> value instanceof String lang && languages().contains(lang)
        && (window.page() != null || pages(window) != null && pages(window).containsKey("")
            || lang.equals(defaultLanguage()));
    case NOTE_ID -> (value instanceof Integer || value instanceof Long) && window.page() != null
        && ((Number) value).longValue() == Long.parseLong(window.page().getId());
    default -> false;
    };
  }

  /**
   * The name the write goes to: the window's own, or a new setting onto a copy of its note or of
   * its initial data.
   */
  private String target(ApplicationSettingsContext context, Window window) {
    if (window.name() != null && applicationSettingsService.isOwner(context)) {
      CMSSetting setting = cmsService.getSetting(CONTENT_TYPE, window.name());
      if (setting != null && Objects.equals(setting.getPageReference(), context.getPageReference())) {
        return window.name();
      }
    }
    String name;
    do {
      name = CONTENT_TYPE + "-" + context.getApplicationId() + "-" + UUID.randomUUID();
    } while (cmsService.isSettingNameExists(CONTENT_TYPE, name));
    long userIdentityId = Long.parseLong(identityManager.getOrCreateUserIdentity(context.getUsername()).getId());
    cmsService.saveSettingName(CONTENT_TYPE, name, context.getPageReference(), context.getSpaceId(), userIdentityId);
    if (window.name() != null) {
      notePageViewService.copyNotePage(window.name(), name, window.identity());
    } else if (window.data() != null) {
      notePageViewService.importNotePageData(name, window.data(), window.identity());
    }
    return name;
  }

  /**
   * A blank or absent data.init yields a window with no data. The name and page stay null unless
   * the name preference is set.
   */
  private Window load(ApplicationSettingsContext context, Identity identity) throws IllegalAccessException {
    String name = context.getPreferences().get(NAME);
    if (name != null) {
      return new Window(identity, name, notePage(name, null, identity), null);
    }
    String json = context.getPreferences().get(INITIAL_DATA);
    NotePageData data = json == null || json.isBlank() ? null : JsonUtils.fromJsonString(json, NotePageData.class);
    return new Window(identity, null, null, data);
  }

  /**
   * @return the content in that language (the note page itself for null), null when there is none
   */
  private String current(Window window, String lang) throws IllegalAccessException {
    if (window.name() != null) {
      return contentOf(lang == null ? window.page() : notePage(window.name(), lang, window.identity()));
    }
    Map<String, String> pages = pages(window);
    return pages == null ? null : pages.get(lang == null ? "" : lang);
  }

  /**
   * The service's refusal is rethrown with this class's own message, so callers see one message
   * for any missing right.
   */
  private Page notePage(String name, String lang, Identity identity) throws IllegalAccessException {
    try {
      return notePageViewService.getNotePage(name, lang, identity);
    } catch (IllegalAccessException e) {
      throw new IllegalAccessException(NOT_ALLOWED);
    }
  }

  /**
   * A null or blank username is refused before any lookup.
   */
  private Identity identity(ApplicationSettingsContext context) throws IllegalAccessException {
    if (context.getUsername() == null || context.getUsername().isBlank()) {
      throw new IllegalAccessException(NOT_ALLOWED);
    }
    return userAcl.getUserIdentity(context.getUsername());
  }

  private List<String> languages() {
    return localeConfigService.getLocalConfigs().stream().map(config -> config.getLocale().toLanguageTag()).toList();
  }

  private String defaultLanguage() {
    return localeConfigService.getDefaultLocaleConfig().getLocale().toLanguageTag();
  }

  private static Map<String, String> pages(Window window) {
    return window.data() == null ? null : window.data().getPages();
  }

  /**
   * A page with null content yields "", so only a missing page counts as "none" in apply's
   * comparison.
   */
  private static String contentOf(Page page) {
    return page == null ? null : Objects.toString(page.getContent(), "");
  }
}
