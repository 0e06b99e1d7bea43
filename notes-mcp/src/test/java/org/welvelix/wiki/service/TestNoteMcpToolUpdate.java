/*
 * Checks the MCP tool's updateNote in two steps. With null content and a null language, it renames
 * the note and keeps its body. With content and "fr", it writes a French version that getNote
 * finds with "FR", while the default title stays "Renamed".
 */
package org.welvelix.wiki.service;

import io.melbetro.notes.mcp.NoteMcpTool;

import org.welvelix.services.security.Identity;
import org.welvelix.wiki.jpa.BaseTest;
import org.welvelix.wiki.model.Page;
import org.welvelix.wiki.model.Wiki;

public class TestNoteMcpToolUpdate extends BaseTest {

  public void testUpdateKeepsTheContentAndAddsANewLanguage() throws Exception {
    // updateNote saves as the session's user, so a session must be started first.
    startSessionAs("root");
    NoteService noteService = getService(NoteService.class);
    NoteMcpTool tool = getService(NoteMcpTool.class);
    Wiki wiki = getOrCreateWiki(getService(WikiService.class), "portal", "classic");
    Page note = new Page("update", "Update");
    note.setContent("<p>Body</p>");
    long noteId = Long.parseLong(noteService.createNote(wiki, "Home", note, new Identity("root")).getId());

    // No stored code equals null, so storedLanguage yields null, and the note itself is read and
    // renamed.
    tool.updateNote(noteId, "Renamed", null, null);
    assertEquals("<p>Body</p>", tool.getNote(noteId, null, null, null, null).content());
    assertEquals("Renamed", tool.getNote(noteId, null, null, null, null).title());

    tool.updateNote(noteId, "Titre", "<p>Corps</p>", "fr");
    // "FR" matches the "fr" version just written, case aside.
    assertEquals("<p>Corps</p>", tool.getNote(noteId, "FR", null, null, null).content());
    assertEquals("Renamed", tool.getNote(noteId, null, null, null, null).title());
  }
}
