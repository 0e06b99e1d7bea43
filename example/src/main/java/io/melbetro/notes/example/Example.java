package io.melbetro.notes.example;

import io.melbetro.layout.model.ApplicationSettingsContext;
import io.melbetro.layout.service.ApplicationSettingsPlugin;
import io.melbetro.layout.service.ApplicationSettingsService;
import io.melbetro.notes.mcp.NoteMcpTool;
import io.melbetro.notes.service.NotePageViewService;
import io.melbetro.social.cms.service.CMSService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.codehaus.swizzle.jira.Issue;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.welvelix.portal.config.model.PortalConfig;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.wiki.model.Page;
import org.welvelix.wiki.model.Wiki;
import org.welvelix.wiki.rendering.macro.jira.SwizzleJiraPlugin;
import org.welvelix.wiki.service.NoteService;
import org.welvelix.wiki.service.WikiService;

/**
 * Does the platform's part: joins the add-on with the stand-ins, then calls each of its jobs. The
 * first argument, if any, is the URL of a Jira RSS feed.
 */
public class Example {

  private static final String PAGE = "portal::classic::home";

  public static void main(String[] args) throws Exception {
    try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("org.welvelix", "io.melbetro")) {
      // The plugin checks edit permission on the window's page before every validate and apply, so
      // mary must be an editor here; john may only view.
      context.getBean(CMSService.class).declarePage(PAGE, Set.of("mary"), Set.of("john"));
      Identity mary = new Identity("mary");
      // The tool's updateNote takes its user from ConversationState.getCurrentIdentity, so the
      // identity must be set before the MCP section.
      ConversationState.setCurrentIdentity(mary);

      System.out.println("== Settings drawer of NotePageView");
      ApplicationSettingsPlugin plugin = context.getBean(ApplicationSettingsService.class).getPlugin("NotePageView");
      // The preferences map must be mutable, because apply writes the new setting name into it
      // through markOwner. The window is not a site container, renders on PAGE, has space id 0 and
      // is edited by mary.
      ApplicationSettingsContext window = new ApplicationSettingsContext(1L, "notes/NotePageView", new HashMap<>(), false, true,
                                                                         PortalConfig.PORTAL_TYPE, "classic", PAGE, 0L, "mary");
      Map<String, Object> content = Map.of("content", "<p>Welcome</p>");
      // validate runs the same checks as apply but writes nothing.
      plugin.validate(window, content);
      // The window has neither a name nor initial data, so this first write creates a fresh
      // setting name. It saves the content as the note page and records the name in the
      // preferences.
      plugin.apply(window, content);
      System.out.println("window preferences: " + window.getPreferences());
      // Now that the window has a name, read returns the page's note_id and content.
      System.out.println("read: " + plugin.read(window));
      // A lang other than the default is written through createNoteTranslation. The window owns
      // its name on the same page, so the write goes in place.
      Map<String, Object> translation = Map.of("content", "<p>Bienvenue</p>", "lang", "fr");
      plugin.validate(window, translation);
      plugin.apply(window, translation);
      // The French version is looked up by the setting name that apply stored.
      Page french = context.getBean(NotePageViewService.class).getNotePage(window.getPreferences().get("name"), "fr", mary);
      System.out.println("fr version: " + french.getContent());
      try {
        // Only a language among the configured locales passes validate. A refusal comes as
        // IllegalArgumentException naming the key.
        plugin.validate(window, Map.of("content", "<p>Willkommen</p>", "lang", "de"));
      } catch (IllegalArgumentException e) {
        System.out.println("refused: " + e.getMessage());
      }

      System.out.println("== MCP note tool");
      NoteService noteService = context.getBean(NoteService.class);
      WikiService wikiService = context.getBean(WikiService.class);
      Wiki wiki = wikiService.createWiki(PortalConfig.PORTAL_TYPE, "classic");
      Page note = new Page("release", "Release notes");
      note.setContent("<p>Version 1</p>");
      // The note returned by createNote carries the id, so later steps use it rather than the
      // local object.
      note = noteService.createNote(wiki, wiki.getHome().getName(), note, mary);
      note.setLang("fr");
      note.setTitle("Notes de version");
      // Setting lang and saving a version writes a French version of the same note id. The tool's
      // updateNote takes this same path.
      noteService.createVersionOfNote(note, mary.getUserId());
      NoteMcpTool tool = context.getBean(NoteMcpTool.class);
      long noteId = Long.parseLong(note.getId());
      // storedLanguage matches "FR" to the stored code "fr" whatever its case. The three option
      // arguments have no effect.
      System.out.println("getNote(" + noteId + ", \"FR\"): " + tool.getNote(noteId, "FR", null, null, null));
      // "Fr" also resolves to the stored "fr", so the existing French version is updated and no
      // new language code is added.
      tool.updateNote(noteId, "Notes de la version 2", "<p>Version 2</p>", "Fr");
      System.out.println("after updateNote(\"Fr\"): " + tool.getNote(noteId, "fr", null, null, null));
      System.out.println("languages: " + noteService.getPageAvailableTranslationLanguages(noteId, false));

      System.out.println("== Jira feed");
      // Without an argument, the feed is the feed.xml resource on the classpath.
      String url = args.length > 0 ? args[0] : Example.class.getResource("/feed.xml").toString();
      for (Issue issue : new SwizzleJiraPlugin().getJiraRss(url).getIssues()) {
        System.out.println(issue.getKey() + ": " + issue.getSummary());
      }
    }
  }
}
