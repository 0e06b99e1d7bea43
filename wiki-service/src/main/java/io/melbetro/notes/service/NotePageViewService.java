package io.melbetro.notes.service;

import io.melbetro.notes.model.NotePageData;

import org.welvelix.services.security.Identity;
import org.welvelix.wiki.model.Page;

/**
 * Note pages: notes keyed by the name of the setting of the window that shows them.
 */
public interface NotePageViewService {

  String CONTENT_TYPE = "notePage";

  /**
   * @param lang null for the note page itself, else the language of one of its versions
   * @return the note page or its version in that lang, null when there is none
   * @throws IllegalAccessException when the user may not view the page that the setting hangs on
   */
  Page getNotePage(String name, String lang, Identity identity) throws IllegalAccessException;

  /**
   * Writes the content of the note page (lang null) or of its version in that lang, creating the
   * note page where there is none.
   */
  Page saveNotePage(String name, String content, String lang, Identity identity);

  Page createNoteTranslation(String name, String content, String lang, Identity identity);

  /**
   * Copies the content and every translation of a note page under a new name.
   */
  void copyNotePage(String name, String newName, Identity identity);

  void importNotePageData(String name, NotePageData data, Identity identity);

  /**
   * Writes every page of the data, as {@link #importNotePageData} does, with no author.
   */
  void savePageData(String name, NotePageData data);
}
