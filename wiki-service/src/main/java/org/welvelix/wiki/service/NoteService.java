package org.welvelix.wiki.service;

import java.util.List;

import org.welvelix.services.security.Identity;
import org.welvelix.wiki.model.Page;
import org.welvelix.wiki.model.Wiki;

/**
 * Notes of the wikis. Every note read is a copy: a change reaches the store only through
 * {@link #createVersionOfNote(Page, String)}.
 */
public interface NoteService {

  /**
   * Stores a new note in the wiki. The parent (null for a root note) and the author are the
   * platform's to keep: this store keeps neither.
   *
   * @return the stored note, with its id
   */
  Page createNote(Wiki wiki, String parentNoteName, Page note, Identity userIdentity);

  Page getNoteById(String id);

  /**
   * @return the note (lang null) or its translation in that lang, null when there is none
   */
  Page getNoteByIdAndLang(Long noteId, String lang);

  /**
   * @return the note of that name in the wiki of that type and owner, null when there is none
   */
  Page getNoteOfNoteBookByName(String noteType, String noteOwner, String noteName);

  /**
   * Keeps the state of the note as its newest version in its lang: the note itself when it has no
   * lang, else its translation in that lang.
   */
  void createVersionOfNote(Page note, String userName);

  /**
   * @param withDrafts has no effect: every stored translation is listed
   * @return the langs of the note's translations
   */
  List<String> getPageAvailableTranslationLanguages(Long noteId, boolean withDrafts);
}
