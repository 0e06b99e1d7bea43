/*
 * Keeps wikis in a concurrent map keyed "type:owner". createWiki builds the wiki and stores its
 * home note through NoteService before registering the wiki, so a wiki that can be found already
 * has its home note.
 */
package org.welvelix.wiki.service.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;
import org.welvelix.wiki.model.Page;
import org.welvelix.wiki.model.Wiki;
import org.welvelix.wiki.service.NoteService;
import org.welvelix.wiki.service.WikiService;
import org.welvelix.wiki.utils.WikiConstants;

/**
 * Keeps the wikis in memory.
 */
@Service
public class WikiServiceImpl implements WikiService {

  private final Map<String, Wiki> wikis = new ConcurrentHashMap<>();

  private final NoteService       noteService;

  public WikiServiceImpl(NoteService noteService) {
    this.noteService = noteService;
  }

  @Override
  public Wiki getWikiByTypeAndOwner(String wikiType, String owner) {
    return wikis.get(wikiType + ":" + owner);
  }

  @Override
  public Wiki createWiki(String wikiType, String owner) {
    Wiki wiki = new Wiki(wikiType, owner);
    Page home = new Page(WikiConstants.WIKI_HOME_NAME, WikiConstants.WIKI_HOME_TITLE);
    // The home is a root note (parent null) with no author; the copy that createNote returns is
    // what getHome gives back.
    wiki.setHome(noteService.createNote(wiki, null, home, null));
    wikis.put(wikiType + ":" + owner, wiki);
    return wiki;
  }
}
