package org.welvelix.wiki.service;

import org.welvelix.wiki.model.Wiki;

public interface WikiService {

  /**
   * @return the wiki of this type and owner, or null when there is none
   */
  Wiki getWikiByTypeAndOwner(String wikiType, String owner);

  /**
   * Creates a wiki with its home note.
   */
  Wiki createWiki(String wikiType, String owner);
}
