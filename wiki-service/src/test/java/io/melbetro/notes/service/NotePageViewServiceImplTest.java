/*
 * Runs NotePageViewServiceImpl over the in-memory stores, with one NoteServiceImpl shared by the
 * wiki service and the note page service, so home notes and note pages land in one store. One test
 * checks that a copy is a snapshot of content and translations; the other checks that the view
 * check depends on the identity.
 */
package io.melbetro.notes.service;

import static io.melbetro.notes.service.NotePageViewService.CONTENT_TYPE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.melbetro.social.cms.service.CMSService;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.welvelix.services.security.Identity;
import org.welvelix.wiki.service.impl.NoteServiceImpl;
import org.welvelix.wiki.service.impl.WikiServiceImpl;

class NotePageViewServiceImplTest {

  private static final String     PAGE       = "portal::classic::home";

  private final Identity          mary       = new Identity("mary");

  private final CMSService        cmsService = new CMSService();

  private final NoteServiceImpl   notes      = new NoteServiceImpl();

  private final NotePageViewService service  = new NotePageViewServiceImpl(notes, new WikiServiceImpl(notes), cmsService);

  @Test
  void aCopyKeepsEveryTranslation() throws Exception {
    service.saveNotePage("source", "<p>Hello</p>", null, mary);
    service.createNoteTranslation("source", "<p>Bonjour</p>", "fr", mary);
    // The language is stored as the given string, so reads must spell it es_ES too.
    service.createNoteTranslation("source", "<p>Hola</p>", "es_ES", mary);

    service.copyNotePage("source", "copy", mary);
    // Changing the source after the copy shows that the copy holds its own content and is not a
    // link to the source.
    service.saveNotePage("source", "<p>Changed</p>", null, mary);

    assertEquals("<p>Hello</p>", service.getNotePage("copy", null, mary).getContent());
    assertEquals("<p>Bonjour</p>", service.getNotePage("copy", "fr", mary).getContent());
    assertEquals("<p>Hola</p>", service.getNotePage("copy", "es_ES", mary).getContent());
    // A language never written gives null, as does a name with no note.
    assertNull(service.getNotePage("copy", "de", mary));
    assertNull(service.getNotePage("missing", null, mary));
  }

  @Test
  void aUserWhoMayNotViewThePageIsRefused() throws Exception {
    cmsService.declarePage(PAGE, Set.of("mary"), Set.of("john"));
    cmsService.saveSettingName(CONTENT_TYPE, "note", PAGE, 0, 1);
    service.saveNotePage("note", "<p>Hello</p>", null, mary);

    // With this setup john reads the note and paul is refused, so the outcome depends on the
    // identity and not only on the setting existing.
    assertEquals("<p>Hello</p>", service.getNotePage("note", null, new Identity("john")).getContent());
    IllegalAccessException e = assertThrows(IllegalAccessException.class,
                                            () -> service.getNotePage("note", null, new Identity("paul")));
    assertEquals("Note page isn't accessible", e.getMessage());
  }
}
