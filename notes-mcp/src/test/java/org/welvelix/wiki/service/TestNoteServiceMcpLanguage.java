/*
 * Integration test checking that the MCP note tool matches a requested language to the stored
 * translation code regardless of case, on both reads and writes. Setup builds the tool from
 * container services and starts a root session. The test then stores Spanish and French
 * translations through NoteService, reads them back through the tool, updates one by an upper-case
 * code and inspects the stored language list.
 */
package org.welvelix.wiki.service;

import io.melbetro.notes.mcp.NoteMcpTool;
import io.melbetro.notes.plugin.NotePublicationPlugin;
import io.melbetro.portal.permlink.service.PermanentLinkService;
import io.melbetro.social.translation.service.TranslationService;

import java.util.List;

import org.welvelix.commons.file.services.FileService;
import org.welvelix.portal.config.UserACL;
import org.welvelix.portal.config.UserPortalConfigService;
import org.welvelix.portal.config.model.PortalConfig;
import org.welvelix.portal.mop.service.LayoutService;
import org.welvelix.services.security.Identity;
import org.welvelix.social.attachment.AttachmentService;
import org.welvelix.social.core.manager.ActivityManager;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.processor.I18NActivityProcessor;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.upload.UploadService;
import org.welvelix.wiki.jpa.BaseTest;
import org.welvelix.wiki.model.Page;
import org.welvelix.wiki.model.Wiki;
import org.springframework.beans.factory.support.StaticListableBeanFactory;

public class TestNoteServiceMcpLanguage extends BaseTest {

  private static final String PORTAL_NAME = "classic";

  private NoteService         noteService;

  private NoteMcpTool         tool;

  @Override
  public void setUp() throws Exception {
    super.setUp();
    noteService = getService(NoteService.class);
    // The tool is built by hand rather than looked up; the empty StaticListableBeanFactory gives a
    // provider with no NotePublicationPlugin beans.
    tool = new NoteMcpTool(getService(WikiService.class),
                           noteService,
                           getService(ActivityManager.class),
                           getService(IdentityManager.class),
                           getService(I18NActivityProcessor.class),
                           getService(SpaceService.class),
                           getService(TranslationService.class),
                           getService(ProfilePropertyService.class),
                           getService(UserACL.class),
                           getService(UserPortalConfigService.class),
                           getService(PermanentLinkService.class),
                           getService(UploadService.class),
                           getService(AttachmentService.class),
                           getService(FileService.class),
                           getService(LayoutService.class),
                           new StaticListableBeanFactory().getBeanProvider(NotePublicationPlugin.class));
    // Runs last so every test body acts as root, matching the root identity passed when notes are
    // created.
    startSessionAs("root");
  }

  public void testLanguageResolvesToTheStoredTranslationCode() throws Exception {
    Wiki wiki = getOrCreateWiki(getService(WikiService.class), PortalConfig.PORTAL_TYPE, PORTAL_NAME);
    Page note = noteService.createNote(wiki, "Home", new Page("mcpLanguage", "mcpLanguage"), new Identity("root"));
    // The created note is reloaded, and each setLang/setTitle pair before createVersionOfNote
    // records that title under that language, giving translations es_ES and fr.
    note = noteService.getNoteById(note.getId());
    note.setLang("es_ES");
    note.setTitle("Título");
    noteService.createVersionOfNote(note, "root");
    note.setLang("fr");
    note.setTitle("Titre");
    noteService.createVersionOfNote(note, "root");

    // Page ids are strings while the tool takes a numeric id.
    long noteId = Long.parseLong(note.getId());
    // The three trailing nulls leave the tool's other read options unset; only id and language
    // drive the lookup.
    assertEquals("Título", tool.getNote(noteId, "es_ES", null, null, null).title());
    // a mixed-case MCP "language" resolves to the stored translation too
    assertEquals("Titre", tool.getNote(noteId, "FR", null, null, null).title());

    // A write with a mixed-case language must normalize to the stored code,
    // not create an orphan "FR" translation next to the "fr" one.
    tool.updateNote(noteId, "Titre modifié", null, "FR");
    // Reading back by lower-case "fr" proves the "FR" write landed on the existing translation.
    assertEquals("Titre modifié", tool.getNote(noteId, "fr", null, null, null).title());
    // Pin the invariant itself — no orphan translation.
    List<String> languages = noteService.getPageAvailableTranslationLanguages(noteId, false);
    // Exactly two codes means the update changed the fr entry in place; a third entry would be the
    // orphan "FR".
    assertEquals(2, languages.size());
    assertTrue(languages.contains("fr"));
    assertTrue(languages.contains("es_ES"));
    assertFalse(languages.contains("FR"));
  }
}
