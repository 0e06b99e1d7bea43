/*
 * Checks the plugin from the outside: one test turns a feed file on the test classpath into
 * issues, and the other expects a MalformedURLException for a string that is not a URL.
 */
package org.welvelix.wiki.rendering.macro.jira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.MalformedURLException;
import java.util.Map;
import java.util.stream.Collectors;

import org.codehaus.swizzle.jira.Issue;
import org.junit.jupiter.api.Test;

class SwizzleJiraPluginTest {

  private final SwizzleJiraPlugin plugin = new SwizzleJiraPlugin();

  @Test
  void readsTheIssuesOfAFeed() throws Exception {
    // The feed is read through its classpath URL, so feed.xml must be among the test resources or
    // the lookup gives null.
    String url = getClass().getResource("/feed.xml").toString();

    // Collectors.toMap throws on a repeated key, so two issues sharing a key would fail before the
    // assert runs.
    Map<String, String> summaries = plugin.getJiraRss(url)
                                          .getIssues()
                                          .stream()
                                          .collect(Collectors.toMap(Issue::getKey, Issue::getSummary));

    assertEquals(Map.of("WIKI-1", "Home note is missing", "WIKI-2", "Translation keeps the wrong title"), summaries);
  }

  @Test
  void refusesAMalformedUrl() {
    assertThrows(MalformedURLException.class, () -> plugin.getJira("not a url"));
  }
}
