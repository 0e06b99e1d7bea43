/*
 * Stores each note page as a note in the portal wiki owned by "global", found by name through
 * note(). saveNotePage is the one write path: it creates the note, and through wiki() the wiki,
 * when missing, then writes a version in the given language. Translation, copy and import all go
 * through it. getNotePage checks view permission on the page that the CMS setting hangs on, but
 * only when a setting of that name exists. The write methods are synchronized on the service, so
 * two threads cannot both see no note for a name and both create one.
 */
package io.melbetro.notes.service;

import io.melbetro.notes.model.NotePageData;
import io.melbetro.social.cms.model.CMSSetting;
import io.melbetro.social.cms.service.CMSService;

import org.springframework.stereotype.Service;
import org.welvelix.portal.config.model.PortalConfig;
import org.welvelix.services.security.Identity;
import org.welvelix.wiki.model.Page;
import org.welvelix.wiki.model.Wiki;
import org.welvelix.wiki.service.NoteService;
import org.welvelix.wiki.service.WikiService;
import org.welvelix.wiki.utils.WikiConstants;

/**
 * Keeps each note page as a note, named as its setting, in one wiki: setting names are unique.
 */
@Service
public class NotePageViewServiceImpl implements NotePageViewService {

  /**
   * note() and wiki() must use the same type and owner, or saved notes would not be found again by
   * name.
   */
  private static final String WIKI_OWNER = "global";

  private final NoteService   noteService;

  private final WikiService   wikiService;

  private final CMSService    cmsService;

  public NotePageViewServiceImpl(NoteService noteService, WikiService wikiService, CMSService cmsService) {
    this.noteService = noteService;
    this.wikiService = wikiService;
    this.cmsService = cmsService;
  }

  @Override
  public Page getNotePage(String name, String lang, Identity identity) throws IllegalAccessException {
    CMSSetting setting = cmsService.getSetting(CONTENT_TYPE, name);
    // A name with no setting skips the check, so any identity reads such a note; an existing
    // setting refuses an identity that may not view its page.
    if (setting != null && !cmsService.hasViewPermission(identity, setting.getPageReference())) {
      throw new IllegalAccessException("Note page isn't accessible");
    }
    Page note = note(name);
    // The translation is fetched by the id of the note found by name, so a missing note and a
    // missing translation both give null.
    return note == null || lang == null ? note : noteService.getNoteByIdAndLang(Long.valueOf(note.getId()), lang);
  }

  @Override
  public synchronized Page saveNotePage(String name, String content, String lang, Identity identity) {
    Page note = note(name);
    if (note == null) {
      // The new note hangs under the wiki's home note, and wiki() creates the wiki, with that
      // home, on first use.
      note = noteService.createNote(wiki(), WikiConstants.WIKI_HOME_NAME, new Page(name, name), identity);
    }
    // The language decides what createVersionOfNote overwrites: null writes the note itself, while
    // "fr" writes only its fr translation and leaves the default content as it was.
    note.setLang(lang);
    note.setContent(content);
    // The note in hand is a copy, so nothing reaches the store before this call; a null identity
    // gives a null author.
    noteService.createVersionOfNote(note, identity == null ? null : identity.getUserId());
    return note;
  }

  @Override
  public Page createNoteTranslation(String name, String content, String lang, Identity identity) {
    return saveNotePage(name, content, lang, identity);
  }

  @Override
  public synchronized void copyNotePage(String name, String newName, Identity identity) {
    Page source = note(name);
    if (source == null) {
      return;
    }
    // The default content is written first, so the new note exists before its translations are
    // written under its id.
    saveNotePage(newName, source.getContent(), null, identity);
    Long id = Long.valueOf(source.getId());
    // Each translation is read back by language and written with that same language; for example,
    // fr and es_ES of source become fr and es_ES of copy.
    for (String lang : noteService.getPageAvailableTranslationLanguages(id, false)) {
      saveNotePage(newName, noteService.getNoteByIdAndLang(id, lang).getContent(), lang, identity);
    }
  }

  @Override
  public synchronized void importNotePageData(String name, NotePageData data, Identity identity) {
    // The key "" becomes lang null; any other key is taken as the language. If a translation comes
    // first for a new note, the note has no default content until the "" entry is written.
    data.getPages().forEach((lang, content) -> saveNotePage(name, content, lang.isEmpty() ? null : lang, identity));
  }

  @Override
  public void savePageData(String name, NotePageData data) {
    importNotePageData(name, data, null);
  }

  private Page note(String name) {
    return noteService.getNoteOfNoteBookByName(PortalConfig.PORTAL_TYPE, WIKI_OWNER, name);
  }

  private Wiki wiki() {
    // Reads first and creates only when missing; it relies on saveNotePage's lock, as it is
    // reached only from there.
    Wiki wiki = wikiService.getWikiByTypeAndOwner(PortalConfig.PORTAL_TYPE, WIKI_OWNER);
    return wiki != null ? wiki : wikiService.createWiki(PortalConfig.PORTAL_TYPE, WIKI_OWNER);
  }
}
