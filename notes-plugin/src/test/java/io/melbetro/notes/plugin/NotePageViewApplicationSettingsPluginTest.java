package io.melbetro.notes.plugin;

import static java.lang.Boolean.FALSE;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.layout.model.ApplicationSettingsContext;
import io.melbetro.layout.service.ApplicationSettingsService;
import io.melbetro.notes.model.NotePageData;
import io.melbetro.notes.service.NotePageViewService;
import io.melbetro.social.cms.model.CMSSetting;
import io.melbetro.social.cms.service.CMSService;
import io.melbetro.social.util.JsonUtils;

import jakarta.annotation.PostConstruct;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.welvelix.portal.config.UserACL;
import org.welvelix.services.resources.LocaleConfig;
import org.welvelix.services.resources.LocaleConfigService;
import org.welvelix.services.security.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.wiki.model.Page;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
class NotePageViewApplicationSettingsPluginTest {

  private static final String USERNAME     = "mary";

  private static final String PAGE_REFERENCE = "portal::classic::home";

  private static final String SETTING_NAME = "notePage-7";

  private static final String CONTENT_TYPE = "notePage";

  private static final String NOTE_ID      = "12";

  private static final String NOT_ALLOWED  = "not allowed: application";

  private static final String SITE_HOME    = "portal::classic::welcome";

  private static final String SITE_WITHOUT_PAGE =
      "not configurable before the site has a page: application";

  @Mock
  private NotePageViewService        notePageViewService;

  @Mock
  private CMSService                 cmsService;

  @Mock
  private UserACL                    userAcl;

  @Mock
  private IdentityManager            identityManager;

  @Mock
  private LocaleConfigService        localeConfigService;

  @Mock
  private ApplicationSettingsService applicationSettingsService;

  @InjectMocks
  private NotePageViewApplicationSettingsPlugin plugin;

  private Identity                   identity;

  @BeforeEach
  void setUp() {
    identity = new Identity(USERNAME);
    // The stubs are lenient because not every test uses them, and MockitoExtension's strict
    // stubbing would otherwise fail the tests that do not.
    lenient().when(userAcl.getUserIdentity(USERNAME)).thenReturn(identity);
    lenient().when(cmsService.hasEditPermission(identity, PAGE_REFERENCE, 0))
             .thenReturn(true);
    // English is the default language in every test unless a test switches it.
    defaultLanguage(Locale.ENGLISH);
    org.welvelix.social.core.identity.model.Identity userIdentity =
                                                                     mock(org.welvelix.social.core.identity.model.Identity.class);
    // This id is the 42L expected as the last argument of every saveSettingName.
    lenient().when(userIdentity.getId()).thenReturn("42");
    lenient().when(identityManager.getOrCreateUserIdentity(USERNAME))
             .thenReturn(userIdentity);
  }

  /////////////////////////////////////////////////////////
  /////////////////////// init ///////////////////////
  /////////////////////////////////////////////////////////

  @Test
  void testInitRegistersThePlugin() throws Exception {
    // Given, When, Then
    assertTrue(NotePageViewApplicationSettingsPlugin.class.getMethod("init")
                                                          .isAnnotationPresent(PostConstruct.class));
    // The plugin registers itself with the settings service from init, which runs as
    // @PostConstruct.
    plugin.init();
    verify(applicationSettingsService).addPlugin(plugin);
  }

  /**
   * A plugin built without injection has no settings service, and init must tolerate that.
   */
  @Test
  void testInitWithoutRegistry() {
    // Given
    NotePageViewApplicationSettingsPlugin standalone =
                                                     new NotePageViewApplicationSettingsPlugin();

    // When, Then
    assertDoesNotThrow(standalone::init);
  }

  /////////////////////////////////////////////////////////
  /////////////////////// schema ///////////////////////
  /////////////////////////////////////////////////////////

  @Test
  void testSchemaExposesTheDrawerOptions() {
    // Given, When
    assertEquals("NotePageView", plugin.getPortletName());
    // The portlet can be configured in site containers, which are the windows exercised by the
    // site container tests below.
    assertTrue(plugin.isConfigurableInSiteContainer());

    // Then
    Map<String, Object> schema = plugin.getSettingsSchema();
    Map<String, Object> properties = (Map<String, Object>) schema.get("properties");

    // The key order is asserted, so the schema's properties map must keep insertion order.
    assertEquals(List.of("content", "lang", "note_id"),
                 List.copyOf(properties.keySet()));
    assertEquals("string", ((Map<String, Object>) properties.get("content")).get("type"));
    assertEquals("string", ((Map<String, Object>) properties.get("lang")).get("type"));
    // note_id is declared as an integer even though the page id is a string.
    assertEquals("integer", ((Map<String, Object>) properties.get("note_id")).get("type"));
    // No property outside of the drawer's ones is accepted
    assertEquals(FALSE, schema.get("additionalProperties"));
  }

  /////////////////////////////////////////////////////////
  ///////////////// read / validate ////////////////////
  /////////////////////////////////////////////////////////

  @Test
  void testReadReturnsTheNoteAndItsDefaultContent() throws Exception {
    // Given, When, Then --no note configured yet
    assertNull(plugin.read(context(Map.of(), false)));
    verify(notePageViewService, never()).getNotePage(any(), any(), any());

    // A keyed window whose note is not stored yet
    ApplicationSettingsContext context = context(Map.of("name", SETTING_NAME), false);
    // A name whose note is not stored yet (the unstubbed mock returns null) also reads as null.
    assertNull(plugin.read(context));

    storedNote("<p>Hello</p>");
    // The note id is exposed as a Long parsed from the page id "12", and the content is the
    // default page fetched with a null language.
    assertEquals(Map.of("note_id", 12L,
                        "content", "<p>Hello</p>"),
                 plugin.read(context));

    storedNote(null);
    assertEquals(Map.of("note_id", 12L,
                        "content", ""),
                 plugin.read(context));
  }

  @Test
  void testReadOfANoteTheUserMayNotAccessIsRefused() throws Exception {
    // Given a note the user may not access
    when(notePageViewService.getNotePage(SETTING_NAME, null, identity))
                                                                       .thenThrow(new IllegalAccessException("Note page isn't accessible"));

    // When, Then
    IllegalAccessException e =
                             assertThrows(IllegalAccessException.class,
                                          () -> plugin.read(context(Map.of("name",
                                                                           SETTING_NAME),
                                                                    false)));
    // The service message is not propagated: every access refusal surfaces with the same fixed
    // message.
    assertEquals(NOT_ALLOWED, e.getMessage());
  }

  @Test
  void testValidateRefusesValuesTheDrawerRefuses() throws Exception {
    // Given
    ApplicationSettingsContext context = context(Map.of("name", SETTING_NAME),
                                                 false);
    storedNote("<p>Hello</p>");

    // When, Then: an unknown key, whatever its value
    assertRefused(context, Map.of("view_template", "List"),
                  "value is not accepted for view_template");

    // Values of the wrong type
    assertRefused(context, Map.of("content", 42),
                  "value is not accepted for content");
    assertRefused(context, Map.of("lang", 42),
                  "value is not accepted for lang");

    // A BCP-47 tag of a configured language; forms are normalized on apply
    // only
    assertRefused(context, Map.of("lang", "xx"),
                  "value is not accepted for lang");
    // Only BCP-47 tags are accepted on validate. The underscore form is what apply writes, but it
    // is refused here, and so is a tag that is not among the configured languages.
    assertRefused(context, Map.of("lang", "es_ES"),
                  "value is not accepted for lang");

    // Only the id of the stored note is accepted, as an integer
    assertRefused(context, Map.of("note_id", 13),
                  "value is not accepted for note_id");
    // The note id must be the numeric id of the stored note. The same id as a string, or any other
    // number, is refused.
    assertRefused(context, Map.of("note_id", NOTE_ID),
                  "value is not accepted for note_id");

    // java.util.Map#of rejects null values: present but null reads the same
    // as present but wrong
    Map<String, Object> nullContent = new HashMap<>();
    nullContent.put("content", null);
    assertRefused(context, nullContent, "value is not accepted for content");

    Map<String, Object> nullLang = new HashMap<>();
    nullLang.put("lang", null);
    assertRefused(context, nullLang, "value is not accepted for lang");

    Map<String, Object> nullNoteId = new HashMap<>();
    nullNoteId.put("note_id", null);
    // A key that is present but null is refused like a wrong value; leaving the key out is what
    // means "not sent".
    assertRefused(context, nullNoteId, "value is not accepted for note_id");

    // Then: what the drawer itself writes is accepted, the persisted id
    // included; an empty string is a legitimate content
    assertDoesNotThrow(() -> plugin.validate(context,
                                             Map.of("content", "",
                                                    "lang", "fr",
                                                    "note_id", 12)));
    assertDoesNotThrow(() -> plugin.validate(context,
                                             Map.of("content", "<p>Hola</p>",
                                                    "lang", "es-ES")));
  }

  /**
   * Without a stored note only the default language may be written, with or without an explicit
   * lang. A translation or an id has nothing to attach to.
   */
  @Test
  void testValidateRefusesATranslationOnAWindowWithoutNote() throws Exception {
    // Given a window whose note was never created
    ApplicationSettingsContext context = context(Map.of(), false);

    // When, Then: no note, no translation ...
    assertRefused(context,
                  Map.of("content", "<p>Bonjour</p>", "lang", "fr"),
                  "value is not accepted for lang");

    // ... and no note id ...
    assertRefused(context, Map.of("note_id", 12),
                  "value is not accepted for note_id");

    // ... but the default language is accepted ...
    assertDoesNotThrow(() -> plugin.validate(context,
                                             Map.of("content", "<p>Hello</p>",
                                                    "lang", "en")));
    assertDoesNotThrow(() -> plugin.validate(context,
                                             Map.of("content",
                                                    "<p>Hello</p>")));

    // ... following the configured default language
    defaultLanguage(Locale.forLanguageTag("es-ES"));
    assertDoesNotThrow(() -> plugin.validate(context,
                                             Map.of("content", "<p>Hola</p>",
                                                    "lang", "es-ES")));
    // Once es-ES is the default, en becomes a translation and is refused on a window without a
    // note.
    assertRefused(context,
                  Map.of("content", "<p>Hello</p>", "lang", "en"),
                  "value is not accepted for lang");
  }

  @Test
  void testValidateRefusesAUserWhoMayNotEditThePage() throws Exception {
    // Given the user lost edit rights on the page the window lives in
    when(cmsService.hasEditPermission(identity, PAGE_REFERENCE, 0)).thenReturn(false);
    ApplicationSettingsContext context = context(Map.of("name", SETTING_NAME),
                                                 true);

    // When, Then: the same refusal validate and apply raise
    IllegalAccessException e = assertThrows(IllegalAccessException.class,
                                            () -> plugin.validate(context,
                                                                  Map.of("content",
                                                                         "<p>Hello</p>")));
    assertEquals(NOT_ALLOWED, e.getMessage());

    e = assertThrows(IllegalAccessException.class,
                     () -> plugin.apply(context, Map.of("content", "<p>Hello</p>")));
    assertEquals(NOT_ALLOWED, e.getMessage());

    // The permission refusal happens before any read or write of the note.
    verify(notePageViewService, never()).saveNotePage(anyString(), anyString(), any(), any());
    verify(notePageViewService, never()).getNotePage(anyString(), any(), any());
  }

  @Test
  void testValidateRefusesABlankUserBeforeAnyCheck() {
    // Given a context without any author
    lenient().when(userAcl.getUserIdentity(""))
             .thenReturn(identity);
    // Permission is granted for anything so that a refusal can only come from the blank username
    // check itself.
    lenient().when(cmsService.hasEditPermission(any(), anyString(), anyLong())).thenReturn(true);
    ApplicationSettingsContext context = context(Map.of("name", SETTING_NAME),
                                                 true);
    context.setUsername("");

    // When, Then: refused before the permission is even checked
    IllegalAccessException e = assertThrows(IllegalAccessException.class,
                                            () -> plugin.validate(context,
                                                                  Map.of("content",
                                                                         "<p>Hello</p>")));
    assertEquals(NOT_ALLOWED, e.getMessage());
    // The blank user is rejected before the edit permission is ever asked.
    verify(cmsService, never()).hasEditPermission(any(), anyString(), anyLong());
  }

  @Test
  void testSiteContainerWindowOfASiteWithoutPageIsRefusedBeforeAnyCheck() throws Exception {
    // Given a site container window of a site without any page
    ApplicationSettingsContext context = context(Map.of("name", SETTING_NAME),
                                                 true);
    context.setSiteContainer(true);
    // A site container window with no page reference has no page to key its setting on, and it is
    // refused with an IllegalArgumentException rather than an access error.
    context.setPageReference(null);
    Map<String, Object> settings = Map.of("content", "<p>Hello</p>");

    // When, Then: validate ...
    assertRefused(context, settings, SITE_WITHOUT_PAGE);

    // ... and apply refuse it
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                                              () -> plugin.apply(context, settings));
    assertEquals(SITE_WITHOUT_PAGE, e.getMessage());

    // Before any permission check
    verify(cmsService, never()).hasEditPermission(any(), anyString(), anyLong());
    verifyNothingWritten();
  }

  @Test
  void testSiteContainerWindowIsKeyedOnTheSiteHomePage() throws Exception {
    // Given a site container window bound to the site's home page
    when(cmsService.hasEditPermission(identity, SITE_HOME, 0)).thenReturn(true);
    ApplicationSettingsContext context = context(Map.of(), false);
    context.setSiteContainer(true);
    // A site container window is keyed on the page reference it carries, here the site's home
    // page, and that page is also where edit permission is checked.
    context.setPageReference(SITE_HOME);

    // When
    plugin.validate(context, Map.of("content", "<p>Hi</p>"));
    plugin.apply(context, Map.of("content", "<p>Hi</p>"));

    // Then the setting is keyed on the site's home page
    ArgumentCaptor<String> name = ArgumentCaptor.forClass(String.class);
    verify(cmsService).saveSettingName(eq(CONTENT_TYPE), name.capture(), eq(SITE_HOME), eq(0L), eq(42L));
    verify(notePageViewService).saveNotePage(name.getValue(), "<p>Hi</p>", null, identity);
    // Only the name is marked, because this window had no initial data to clear.
    verify(applicationSettingsService).markOwner(context, Map.of("name", name.getValue()));
  }

  @Test
  void testValidateRefusesASourceTheUserMayNotAccess() throws Exception {
    // Given a note the user may not access
    when(notePageViewService.getNotePage(SETTING_NAME, null, identity))
                                                                       .thenThrow(new IllegalAccessException("Note page isn't accessible"));

    // When, Then: same refusal as read, from validate itself
    IllegalAccessException e =
                             assertThrows(IllegalAccessException.class,
                                          () -> plugin.validate(context(Map.of("name",
                                                                               SETTING_NAME),
                                                                        false),
                                                                Map.of("content",
                                                                       "<p>Hello</p>")));
    assertEquals(NOT_ALLOWED, e.getMessage());
  }

  @Test
  void testReadIsAcceptedBackUnchanged() throws Exception {
    // Given: the drawer saves what it read, content and id together
    ApplicationSettingsContext context = context(Map.of("name", SETTING_NAME),
                                                 false);
    storedNote("<p>Hello</p>");
    Map<String, Object> read = plugin.read(context);

    // When, Then: the round trip clears both checks ...
    plugin.validate(context, read);
    plugin.apply(context, read);

    // A stored page with null content is read back as an empty string, never as a missing key.
    storedNote(null);
    read = plugin.read(context);

    // An empty saved content is not an absent one, and it is accepted back
    assertEquals("", read.get("content"));
    plugin.validate(context, read);
    plugin.apply(context, read);

    // A window that only ever knew its id hands back exactly its id
    plugin.validate(context, Map.of("note_id", 12));
    plugin.apply(context, Map.of("note_id", 12));

    // ... and writes nothing: the id and a content repeated are not edits
    verifyNothingWritten();
  }

  @Test
  void testUnchangedTranslationWritesNothing() throws Exception {
    // Given a keyed note with one stored translation
    ApplicationSettingsContext context = context(Map.of("name", SETTING_NAME),
                                                 false);
    storedNote("<p>Hello</p>");
    // The stored fr version already holds this content, so replaying it must not create a
    // translation again.
    storedVersion("fr", "<p>Bonjour</p>");

    // When the drawer replays its read
    plugin.apply(context, Map.of("content", "<p>Bonjour</p>", "lang", "fr"));

    // Then nothing was written: the translation is unchanged
    verifyNothingWritten();
  }

  /////////////////////////////////////////////////////////
  //////////////////////// apply /////////////////////////
  /////////////////////////////////////////////////////////

  @Test
  void testApplyWritesInPlaceOnAnOwnedWindow() throws Exception {
    // Given a keyed window pointing at the page it lives in
    ApplicationSettingsContext context = context(Map.of("name", SETTING_NAME),
                                                 true);
    storedNote("<p>Hello</p>");
    // The stored setting hangs on the same page the owning window renders on. Only this
    // combination is updated in place, with no rekey and no copy.
    storedSetting(SETTING_NAME, PAGE_REFERENCE);

    // When
    plugin.apply(context, Map.of("content", "<p>Hi</p>"));

    // Then a plain update
    verify(notePageViewService).saveNotePage(SETTING_NAME, "<p>Hi</p>", null, identity);
    verify(notePageViewService, never()).copyNotePage(anyString(), anyString(), any());
    verify(cmsService, never()).saveSettingName(anyString(), anyString(), anyString(), anyLong(), anyLong());
    verify(applicationSettingsService, never()).markOwner(any(), anyMap());
  }

  /**
   * A window that is not the owner of its setting (isOwner false) must not change the shared note
   * on its first write.
   */
  @Test
  void testFirstWriteRekeysAWindowThatDoesNotOwnItsSetting() throws Exception {
    // Given a window whose setting name it does not own
    ApplicationSettingsContext context = context(Map.of("name", SETTING_NAME),
                                                 false);
    storedNote("<p>Hello</p>");

    // When
    plugin.apply(context, Map.of("content", "<p>Hi</p>"));

    // Then the shared note was not touched: a copy under a fresh name
    InOrder inOrder = inOrder(cmsService, notePageViewService, applicationSettingsService);
    ArgumentCaptor<String> name = ArgumentCaptor.forClass(String.class);
    // The 42L is the social identity id stubbed in setUp for mary, and 0L is the value given to
    // the context after the page reference. A change to either fixture value must be made here
    // too.
    inOrder.verify(cmsService).saveSettingName(eq(CONTENT_TYPE), name.capture(), eq(PAGE_REFERENCE), eq(0L), eq(42L));
    // InOrder fixes the sequence: the new setting name is saved, then the shared note is copied
    // under it, then the edit lands on the copy, and ownership is marked last. Writing before the
    // copy would change the note other windows share.
    inOrder.verify(notePageViewService).copyNotePage(SETTING_NAME, name.getValue(), identity);
    inOrder.verify(notePageViewService).saveNotePage(name.getValue(), "<p>Hi</p>", null, identity);
    ArgumentCaptor<Map<String, String>> keys = ArgumentCaptor.forClass(Map.class);
    inOrder.verify(applicationSettingsService).markOwner(eq(context), keys.capture());

    // The rekeyed window must never reuse the shared name, or its edits would reach every window
    // that points at it.
    assertNotEquals(SETTING_NAME, name.getValue());
    // The fresh name is built from the content type and the window id 45 passed first to
    // context(), followed by a generated suffix. Only the prefix is asserted because the suffix
    // differs on each run.
    assertTrue(name.getValue().startsWith("notePage-45-"));
    assertEquals(Map.of("name", name.getValue()), keys.getValue());
    verify(notePageViewService, never()).saveNotePage(eq(SETTING_NAME), anyString(), any(), any());
  }

  @Test
  void testMarkedWindowWhoseSettingHangsOnAnotherPageIsRekeyed() throws Exception {
    // Given a window that owns its setting name, but whose setting hangs on
    // another page than the one it renders on
    ApplicationSettingsContext context = context(Map.of("name", SETTING_NAME),
                                                 true);
    storedNote("<p>Hello</p>");
    // Owning the name is not enough: a setting saved against another page still forces a copy
    // under a new name keyed on the current page.
    storedSetting(SETTING_NAME, "portal::classic::other");

    // When
    plugin.apply(context, Map.of("content", "<p>Hi</p>"));

    // Then it is rekeyed onto a copy
    verify(cmsService).saveSettingName(eq(CONTENT_TYPE), anyString(), eq(PAGE_REFERENCE), eq(0L), eq(42L));
    verify(notePageViewService).copyNotePage(eq(SETTING_NAME), anyString(), eq(identity));
    verify(applicationSettingsService).markOwner(eq(context), anyMap());
  }

  @Test
  void testFirstWriteOnANeverRenderedWindowCreatesItsSetting() throws Exception {
    // Given a window without any setting name
    ApplicationSettingsContext context = context(Map.of(), true);
    // The first generated name is reported as taken and the second as free. The plugin must keep
    // generating until a name is free, which is why exactly two existence checks are verified
    // below.
    when(cmsService.isSettingNameExists(eq(CONTENT_TYPE), anyString())).thenReturn(true)
                                                                       .thenReturn(false);

    // When
    plugin.apply(context, Map.of("content", "<p>Hi</p>"));

    // Then a fresh name is generated until one is free, and nothing is copied
    verify(cmsService, times(2)).isSettingNameExists(eq(CONTENT_TYPE), anyString());
    ArgumentCaptor<String> name = ArgumentCaptor.forClass(String.class);
    verify(cmsService).saveSettingName(eq(CONTENT_TYPE), name.capture(), eq(PAGE_REFERENCE), eq(0L), eq(42L));
    // A window that never had a setting has nothing to copy, so only a new name is saved and the
    // content is written under it.
    verify(notePageViewService, never()).copyNotePage(anyString(), anyString(), any());
    verify(notePageViewService).saveNotePage(name.getValue(), "<p>Hi</p>", null, identity);
    verify(applicationSettingsService).markOwner(context, Map.of("name", name.getValue()));
  }

  @Test
  void testDefaultLanguageWritesTheDefaultContent() throws Exception {
    // Given a keyed note
    ApplicationSettingsContext context = context(Map.of("name", SETTING_NAME),
                                                 true);
    storedNote("<p>Hello</p>");
    storedSetting(SETTING_NAME, PAGE_REFERENCE);

    // When the default language is edited
    plugin.apply(context, Map.of("content", "<p>Hi</p>", "lang", "en"));

    // Then it is a plain update of the page itself, each time ...
    verify(notePageViewService).saveNotePage(SETTING_NAME, "<p>Hi</p>", null, identity);

    plugin.apply(context, Map.of("content", "<p>Hi again</p>", "lang", "en"));
    verify(notePageViewService).saveNotePage(SETTING_NAME,
                                             "<p>Hi again</p>",
                                             null,
                                             identity);

    // ... and it stays one when another language becomes the default one
    defaultLanguage(Locale.forLanguageTag("es-ES"));
    plugin.apply(context, Map.of("content", "<p>Hola</p>", "lang", "es-ES"));
    verify(notePageViewService).saveNotePage(SETTING_NAME, "<p>Hola</p>", null, identity);

    // Never through createNoteTranslation
    verify(notePageViewService, never()).createNoteTranslation(anyString(), anyString(), anyString(), any());
  }

  @Test
  void testDefaultLanguageWithAVersionWritesThatVersion() throws Exception {
    // Given a keyed note with a stored version in the default language
    ApplicationSettingsContext context = context(Map.of("name", SETTING_NAME),
                                                 true);
    storedNote("<p>Hello</p>");
    storedSetting(SETTING_NAME, PAGE_REFERENCE);
    // Once a version exists in the default language, edits in that language go to the version
    // through createNoteTranslation. Without such a version they go to the page itself.
    storedVersion("en", "<p>Hello there</p>");

    // When the default language is edited
    plugin.apply(context, Map.of("content", "<p>Hi</p>", "lang", "en"));

    // Then it is the version that gets updated, not the page
    verify(notePageViewService).createNoteTranslation(SETTING_NAME, "<p>Hi</p>", "en", identity);
    verify(notePageViewService, never()).saveNotePage(anyString(), anyString(), any(), any());
  }

  @Test
  void testOtherLanguageWritesItsVersion() throws Exception {
    // Given a keyed note
    ApplicationSettingsContext context = context(Map.of("name", SETTING_NAME),
                                                 true);
    storedNote("<p>Hello</p>");
    storedSetting(SETTING_NAME, PAGE_REFERENCE);

    // When other languages are edited, once more after a version exists
    plugin.apply(context, Map.of("content", "<p>Bonjour</p>", "lang", "fr"));
    plugin.apply(context, Map.of("content", "<p>Hola</p>", "lang", "es-ES"));
    storedVersion("fr", "<p>Bonjour</p>");
    plugin.apply(context, Map.of("content", "<p>Salut</p>", "lang", "fr"));

    // Then each is written as a version of the stored page, the tag
    // normalized
    verify(notePageViewService).createNoteTranslation(SETTING_NAME, "<p>Bonjour</p>", "fr", identity);
    verify(notePageViewService).createNoteTranslation(SETTING_NAME,
                                                      "<p>Hola</p>",
                                                      "es_ES",
                                                      identity);
    verify(notePageViewService).createNoteTranslation(SETTING_NAME, "<p>Salut</p>", "fr", identity);
    verify(notePageViewService, never()).saveNotePage(anyString(), anyString(), any(), any());
  }

  @Test
  void testTranslationOnARekeyedWindowIsWrittenOnTheCopy() throws Exception {
    // Given a window whose setting it does not own: the page is copied
    // under a fresh name
    ApplicationSettingsContext context = context(Map.of("name", SETTING_NAME),
                                                 false);
    storedNote("<p>Hello</p>");

    // When another language is added
    plugin.apply(context, Map.of("content", "<p>Bonjour</p>", "lang", "fr"));

    // Then the translation lands on the copy, never on the shared note
    ArgumentCaptor<String> name = ArgumentCaptor.forClass(String.class);
    verify(notePageViewService).copyNotePage(eq(SETTING_NAME), name.capture(), eq(identity));
    verify(notePageViewService).createNoteTranslation(name.getValue(), "<p>Bonjour</p>", "fr", identity);
  }

  @Test
  void testDefaultLanguageWithoutVersionSentBackUnchangedWritesNothing() throws Exception {
    // Given a keyed window without any version, its content handed back
    // unchanged in the default language
    ApplicationSettingsContext context = context(Map.of("name", SETTING_NAME),
                                                 false);
    storedNote("<p>Hello</p>");
    plugin.apply(context, Map.of("content", "<p>Hello</p>", "lang", "en"));
    // The default language is switched only after the first apply, so both the old and the new
    // default are checked against a note without any version.
    defaultLanguage(Locale.forLanguageTag("es-ES"));

    // When the same happens after the default language changed
    plugin.apply(context, Map.of("content", "<p>Hello</p>", "lang", "es-ES"));

    // Then nothing is written
    verifyNothingWritten();

    // But the same content in another language is a new translation
    plugin.apply(context, Map.of("content", "<p>Hello</p>", "lang", "fr"));
    verify(notePageViewService).copyNotePage(eq(SETTING_NAME), anyString(), eq(identity));
  }

  /////////////////////////////////////////////////////////
  /////////////////// initial data imports ///////////////////
  /////////////////////////////////////////////////////////

  @Test
  void testReadOfAnUnkeyedWindowReturnsItsInitialData() throws Exception {
    // Given windows without setting name: initial data with a default page,
    // with only a translation, then unusable data--none of them reaches the
    // wiki
    assertEquals(Map.of("content", "<p>Hello</p>"),
                 plugin.read(context(initialData(), false)));
    // Initial data holding only a translation reads as empty default content; blank or empty JSON
    // reads as null.
    assertEquals(Map.of("content", ""),
                 plugin.read(context(Map.of("data.init",
                                            "{\"pages\":{\"fr\":\"<p>Bonjour</p>\"}}"),
                                     false)));
    assertNull(plugin.read(context(Map.of("data.init", " "), false)));
    assertNull(plugin.read(context(Map.of("data.init", "{}"), false)));
    // Initial data is served from the preferences alone, without touching the wiki.
    verify(notePageViewService, never()).getNotePage(any(), any(), any());
  }

  @Test
  void testValidateOnAnUnkeyedWindowReadsItsInitialData() {
    // When, Then: a translation is accepted when the initial data carries a
    // default page ...
    assertDoesNotThrow(() -> plugin.validate(context(initialData(), false),
                                             Map.of("content", "<p>Salut</p>",
                                                    "lang", "fr")));
    // ... and refused when it carries none
    assertRefused(context(Map.of("data.init",
                                 "{\"pages\":{\"fr\":\"<p>Bonjour</p>\"}}"),
                          false),
                  Map.of("content", "<p>Salut</p>", "lang", "fr"),
                  "value is not accepted for lang");

    // The initial data carries no note id
    assertRefused(context(initialData(), false), Map.of("note_id", 12),
                  "value is not accepted for note_id");
  }

  @Test
  void testFirstWriteOnAnUnkeyedWindowImportsItsInitialData() throws Exception {
    // Given a window preloaded with a content and another language
    ApplicationSettingsContext context = context(initialData(), false);

    // When the other language is edited
    plugin.apply(context, Map.of("content", "<p>Salut</p>", "lang", "fr"));

    // Then the imported pages become the note itself, siblings included
    InOrder inOrder = inOrder(cmsService, notePageViewService, applicationSettingsService);
    ArgumentCaptor<String> name = ArgumentCaptor.forClass(String.class);
    inOrder.verify(cmsService)
           .saveSettingName(eq(CONTENT_TYPE),
                            name.capture(),
                            eq(PAGE_REFERENCE),
                            eq(0L),
                            eq(42L));
    ArgumentCaptor<NotePageData> data = ArgumentCaptor.forClass(NotePageData.class);
    inOrder.verify(notePageViewService).importNotePageData(eq(name.getValue()),
                                                           data.capture(),
                                                           eq(identity));
    inOrder.verify(notePageViewService)
           .createNoteTranslation(name.getValue(),
                                  "<p>Salut</p>",
                                  "fr",
                                  identity);

    // The window owns the fresh note, and its initial data is cleared
    ArgumentCaptor<Map<String, String>> keys = ArgumentCaptor.forClass(Map.class);
    inOrder.verify(applicationSettingsService)
           .markOwner(eq(context), keys.capture());

    // The default page of the initial data is keyed by the empty string, and translations are
    // keyed by their language tag. The import receives both pages, so the sibling translation is
    // kept.
    assertEquals(Map.of("", "<p>Hello</p>", "fr", "<p>Bonjour</p>"),
                 data.getValue().getPages());
    // A HashMap is needed because the expected map holds a null value, which Map.of rejects. A
    // null for data.init is how markOwner is told to clear the initial data once it has been
    // imported.
    Map<String, String> expectedKeys = new HashMap<>();
    expectedKeys.put("name", name.getValue());
    expectedKeys.put("data.init", null);
    assertEquals(expectedKeys,
                 keys.getValue());
    verify(notePageViewService, never()).copyNotePage(anyString(), anyString(), any());
    // The import goes only through importNotePageData: no copy, no separate page data save and no
    // plain page save.
    verify(notePageViewService, never()).savePageData(anyString(), any());
    verify(notePageViewService, never()).saveNotePage(anyString(), anyString(), any(), any());
  }

  @Test
  void testInitialDataSentBackUnchangedWritesNothing() throws Exception {
    // Given a window with initial data, handed back the content it delivered
    ApplicationSettingsContext context = context(initialData(), false);
    // Content identical to the initial data, in the default language either implied or explicit,
    // or in a language the data already carries, is not an edit. None of these applies may import
    // anything.
    plugin.apply(context, Map.of("content", "<p>Hello</p>"));
    plugin.apply(context, Map.of("content", "<p>Hello</p>", "lang", "en"));
    plugin.apply(context,
                 Map.of("content", "<p>Bonjour</p>", "lang", "fr"));
    // read on an unkeyed window returns only the default content of the initial data, so applying
    // it back must also write nothing.
    plugin.apply(context, plugin.read(context));

    // Then nothing is written
    verifyNothingWritten();
    verify(notePageViewService, never()).savePageData(anyString(), any());
  }

  private Map<String, String> initialData() {
    Map<String, String> pages = new HashMap<>();
    pages.put("", "<p>Hello</p>");
    pages.put("fr", "<p>Bonjour</p>");
    return Map.of("data.init", JsonUtils.toJsonString(new NotePageData(pages)));
  }

  private void storedNote(String content) throws Exception {
    // A null language selects the default page, and the page id is always NOTE_ID.
    when(notePageViewService.getNotePage(SETTING_NAME, null, identity)).thenReturn(page(content, null));
  }

  private void storedVersion(String lang, String content) throws Exception {
    // A version is stubbed for its own language while the null-language default stays as stubbed
    // separately.
    when(notePageViewService.getNotePage(SETTING_NAME, lang, identity)).thenReturn(page(content, lang));
  }

  private void storedSetting(String name, String pageReference) {
    CMSSetting setting = new CMSSetting();
    setting.setName(name);
    setting.setPageReference(pageReference);
    when(cmsService.getSetting(CONTENT_TYPE, name)).thenReturn(setting);
  }

  private Page page(String content, String lang) {
    Page page = new Page();
    page.setId(NOTE_ID);
    page.setContent(content);
    page.setLang(lang);
    return page;
  }

  private void verifyNothingWritten() throws Exception {
    verify(notePageViewService, never()).saveNotePage(anyString(), anyString(), any(), any());
    verify(notePageViewService, never()).createNoteTranslation(anyString(),
                                                               anyString(),
                                                               anyString(),
                                                               any());
    verify(notePageViewService, never()).copyNotePage(anyString(), anyString(), any());
    verify(cmsService, never()).saveSettingName(anyString(), anyString(), anyString(), anyLong(), anyLong());
    verify(applicationSettingsService, never()).markOwner(any(), anyMap());
  }

  private void assertRefused(ApplicationSettingsContext context,
                             Map<String, Object> settings,
                             String message) {
    IllegalArgumentException e =
                               assertThrows(IllegalArgumentException.class,
                                            () -> plugin.validate(context, settings));
    assertEquals(message, e.getMessage());
  }

  /**
   * The owner flag drives applicationSettingsService.isOwner. The fixed 45L window id and 0L value
   * feed the name prefix and the saveSettingName arguments.
   */
  private ApplicationSettingsContext context(Map<String, String> preferences, boolean owner) {
    // A mutable copy: a caller's Map.of() is immutable
    ApplicationSettingsContext context =
                                       new ApplicationSettingsContext(45L,
                                                                      "notes/NotePageView",
                                                                      new HashMap<>(preferences),
                                                                      false,
                                                                      true,
                                                                      null,
                                                                      null,
                                                                      PAGE_REFERENCE,
                                                                      0L,
                                                                      USERNAME);
    lenient().when(applicationSettingsService.isOwner(context)).thenReturn(owner);
    return context;
  }

  private void defaultLanguage(Locale locale) {
    LocaleConfig defaultConfig = localeConfig(locale);
    // These are the configured languages: en, fr and es-ES. Any other tag is refused by validate.
    List<LocaleConfig> configs = Arrays.asList(localeConfig(Locale.ENGLISH),
                                               localeConfig(Locale.FRENCH),
                                               localeConfig(Locale.forLanguageTag("es-ES")));
    // These are re-stubbed on each call, so a test can switch the default language midway.
    lenient().when(localeConfigService.getLocalConfigs()).thenReturn(configs);
    lenient().when(localeConfigService.getDefaultLocaleConfig()).thenReturn(defaultConfig);
  }

  private LocaleConfig localeConfig(Locale locale) {
    LocaleConfig config = mock(LocaleConfig.class);
    lenient().when(config.getLocale()).thenReturn(locale);
    return config;
  }

}
