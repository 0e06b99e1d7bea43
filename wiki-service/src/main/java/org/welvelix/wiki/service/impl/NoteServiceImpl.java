/*
 * Holds notes in three maps under one lock: default pages by id, translations by id and language,
 * and ids by a "type:owner:name" key. createNote fills all three maps. The getters return fresh
 * copies, and createVersionOfNote stores copies, so callers never hold an object the maps keep.
 * getNoteById is not synchronized itself but goes through a synchronized method.
 */
package org.welvelix.wiki.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.welvelix.services.security.Identity;
import org.welvelix.wiki.model.Page;
import org.welvelix.wiki.model.Wiki;
import org.welvelix.wiki.service.NoteService;

/**
 * Keeps the notes in memory, with the newest version of each translation.
 */
@Service
public class NoteServiceImpl implements NoteService {

  private final Map<Long, Page>              notes        = new HashMap<>();

  /**
   * Each note gets an empty LinkedHashMap at creation, so languages are listed in the order they
   * were first written; rewriting a language keeps its place.
   */
  private final Map<Long, Map<String, Page>> translations = new HashMap<>();

  private final Map<String, Long>            idsByName    = new HashMap<>();

  private long                               lastId;

  @Override
  public synchronized Page createNote(Wiki wiki, String parentNoteName, Page note, Identity userIdentity) {
    long id = ++lastId;
    note.setId(String.valueOf(id));
    notes.put(id, copy(note, null));
    translations.put(id, new LinkedHashMap<>());
    // A second note with the same name in the same wiki replaces the name entry, and the first one
    // is then reachable only by id.
    idsByName.put(wiki.getType() + ":" + wiki.getOwner() + ":" + note.getName(), id);
    return copy(note, null);
  }

  @Override
  public Page getNoteById(String id) {
    return getNoteByIdAndLang(Long.valueOf(id), null);
  }

  @Override
  public synchronized Page getNoteByIdAndLang(Long noteId, String lang) {
    // An id with no translation map falls back to an empty map, so an unknown id gives null and
    // does not throw.
    Page note = lang == null ? notes.get(noteId) : translations.getOrDefault(noteId, Map.of()).get(lang);
    return note == null ? null : copy(note, lang);
  }

  @Override
  public synchronized Page getNoteOfNoteBookByName(String noteType, String noteOwner, String noteName) {
    Long id = idsByName.get(noteType + ":" + noteOwner + ":" + noteName);
    return id == null ? null : getNoteByIdAndLang(id, null);
  }

  @Override
  public synchronized void createVersionOfNote(Page note, String userName) {
    Long id = Long.valueOf(note.getId());
    if (note.getLang() == null) {
      notes.put(id, copy(note, null));
    } else {
      // The id must come from createNote, which made this translation map.
      translations.get(id).put(note.getLang(), copy(note, note.getLang()));
    }
  }

  @Override
  public synchronized List<String> getPageAvailableTranslationLanguages(Long noteId, boolean withDrafts) {
    return new ArrayList<>(translations.getOrDefault(noteId, Map.of()).keySet());
  }

  /**
   * The lang argument overrides the source's lang, so the default page is stored and returned with
   * lang null whatever the caller's page carried.
   */
  private static Page copy(Page note, String lang) {
    Page copy = new Page(note.getName(), note.getTitle());
    copy.setId(note.getId());
    copy.setContent(note.getContent());
    copy.setLang(lang);
    return copy;
  }
}
