/*
 * Base for JUnit 3 tests. setUp gives each test a fresh Spring context scanning both package
 * roots, and tearDown closes it. tearDown also clears the session identity, so a user set by
 * startSessionAs does not carry over into the next test. getOrCreateWiki reuses a wiki of that
 * type and owner if one exists, and creates it otherwise.
 */
package org.welvelix.wiki.jpa;

import junit.framework.TestCase;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.wiki.model.Wiki;
import org.welvelix.wiki.service.WikiService;

/**
 * Joins the add-on's services, its tools and the platform's stand-ins as the platform loads them.
 */
public abstract class BaseTest extends TestCase {

  private AnnotationConfigApplicationContext context;

  @Override
  protected void setUp() throws Exception {
    context = new AnnotationConfigApplicationContext("org.welvelix", "io.melbetro");
  }

  @Override
  protected void tearDown() throws Exception {
    context.close();
    // The identity is static session state that outlives the context, so it is cleared here after
    // each test.
    ConversationState.setCurrentIdentity(null);
  }

  protected <T> T getService(Class<T> type) {
    return context.getBean(type);
  }

  protected void startSessionAs(String user) {
    ConversationState.setCurrentIdentity(new Identity(user));
  }

  protected Wiki getOrCreateWiki(WikiService wikiService, String type, String owner) {
    Wiki wiki = wikiService.getWikiByTypeAndOwner(type, owner);
    return wiki != null ? wiki : wikiService.createWiki(type, owner);
  }
}
