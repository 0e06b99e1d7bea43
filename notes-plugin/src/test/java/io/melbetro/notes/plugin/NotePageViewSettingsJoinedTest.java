package io.melbetro.notes.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import io.melbetro.layout.model.ApplicationSettingsContext;
import io.melbetro.layout.service.ApplicationSettingsPlugin;
import io.melbetro.layout.service.ApplicationSettingsService;
import io.melbetro.notes.service.NotePageViewService;
import io.melbetro.social.cms.service.CMSService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.welvelix.services.security.Identity;

/**
 * The drawer through the plugin, the note page service and the stand-ins, joined as the platform
 * loads them.
 */
class NotePageViewSettingsJoinedTest {

  private static final String PAGE = "portal::classic::home";

  @Test
  void aSharedNameIsRekeyedOntoACopy() throws Exception {
    try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("org.welvelix", "io.melbetro")) {
      // mary must be an editor, because check requires edit permission before any write.
      context.getBean(CMSService.class).declarePage(PAGE, Set.of("mary"), Set.of());
      ApplicationSettingsPlugin plugin = context.getBean(ApplicationSettingsService.class).getPlugin("NotePageView");

      ApplicationSettingsContext first = window(1L, Map.of());
      plugin.apply(first, Map.of("content", "<p>First</p>"));
      String name = first.getPreferences().get("name");
      String id = context.getBean(NotePageViewService.class).getNotePage(name, null, new Identity("mary")).getId();
      assertEquals(Map.of("note_id", Long.valueOf(id), "content", "<p>First</p>"), plugin.read(first));

      // The name alone does not make this window an owner; markOwner was called only for window 1,
      // so target re-keys the write.
      ApplicationSettingsContext second = window(2L, Map.of("name", name));
      plugin.apply(second, Map.of("content", "<p>Second</p>"));
      assertNotEquals(name, second.getPreferences().get("name"));
      assertEquals("<p>Second</p>", plugin.read(second).get("content"));
      assertEquals("<p>First</p>", plugin.read(first).get("content"));
    }
  }

  private ApplicationSettingsContext window(long id, Map<String, String> preferences) {
    // The map is copied into a HashMap because apply writes the new name into the window's
    // preferences.
    return new ApplicationSettingsContext(id, "notes/NotePageView", new HashMap<>(preferences), false, true, null, null, PAGE, 0L, "mary");
  }
}
