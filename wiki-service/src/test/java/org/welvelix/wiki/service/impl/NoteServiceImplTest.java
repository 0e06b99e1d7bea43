/*
 * Checks the in-memory note store through a wiki built by WikiServiceImpl: the home note is found
 * by name, and a stored note changes only through createVersionOfNote, in the language the page
 * carries.
 */
package org.welvelix.wiki.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.welvelix.wiki.model.Page;
import org.welvelix.wiki.model.Wiki;

class NoteServiceImplTest {

  private final NoteServiceImpl noteService = new NoteServiceImpl();

  /**
   * JUnit makes a new instance per test, so each test gets a new store and wiki, and ids start
   * again at 1.
   */
  private final Wiki            wiki        = new WikiServiceImpl(noteService).createWiki("portal", "classic");

  @Test
  void aWikiIsCreatedWithItsHomeNote() {
    Page home = noteService.getNoteOfNoteBookByName("portal", "classic", "Home");
    assertEquals("Home", home.getTitle());
    assertEquals(home.getId(), wiki.getHome().getId());
  }

  @Test
  void onlyAVersionChangesAStoredNote() {
    Page note = noteService.createNote(wiki, "Home", new Page("note", "Note"), null);
    Long id = Long.valueOf(note.getId());
    note = noteService.getNoteById(note.getId());
    note.setTitle("Changed");
    // The read gave a copy, so changing its title alone leaves the stored note as it was.
    assertEquals("Note", noteService.getNoteById(note.getId()).getTitle());

    note.setLang("fr");
    // With lang fr the version goes only to the translation; the default note keeps "Note".
    noteService.createVersionOfNote(note, "root");
    assertEquals("Note", noteService.getNoteByIdAndLang(id, null).getTitle());
    assertEquals("Changed", noteService.getNoteByIdAndLang(id, "fr").getTitle());
    assertNull(noteService.getNoteByIdAndLang(id, "de"));
    assertEquals(List.of("fr"), noteService.getPageAvailableTranslationLanguages(id, false));

    // Clearing the lang makes the next version overwrite the note itself.
    note.setLang(null);
    note.setTitle("Renamed");
    noteService.createVersionOfNote(note, "root");
    assertEquals("Renamed", noteService.getNoteById(note.getId()).getTitle());
  }
}
