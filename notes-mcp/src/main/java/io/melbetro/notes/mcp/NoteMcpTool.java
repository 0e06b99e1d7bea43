package io.melbetro.notes.mcp;

import io.melbetro.notes.plugin.NotePublicationPlugin;
import io.melbetro.portal.permlink.service.PermanentLinkService;
import io.melbetro.social.translation.service.TranslationService;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;
import org.welvelix.commons.file.services.FileService;
import org.welvelix.portal.config.UserACL;
import org.welvelix.portal.config.UserPortalConfigService;
import org.welvelix.portal.mop.service.LayoutService;
import org.welvelix.services.security.ConversationState;
import org.welvelix.social.attachment.AttachmentService;
import org.welvelix.social.core.manager.ActivityManager;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.processor.I18NActivityProcessor;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.upload.UploadService;
import org.welvelix.wiki.model.Page;
import org.welvelix.wiki.service.NoteService;
import org.welvelix.wiki.service.WikiService;

/**
 * MCP tool that reads and updates notes. A language is matched, whatever its case, to a
 * translation code already stored on the note.
 */
@Component
public class NoteMcpTool {

  private final NoteService noteService;

  public NoteMcpTool(WikiService wikiService,
                     NoteService noteService,
                     ActivityManager activityManager,
                     IdentityManager identityManager,
                     I18NActivityProcessor activityProcessor,
                     SpaceService spaceService,
                     TranslationService translationService,
                     ProfilePropertyService profilePropertyService,
                     UserACL userACL,
                     UserPortalConfigService userPortalConfigService,
                     PermanentLinkService permanentLinkService,
                     UploadService uploadService,
                     AttachmentService attachmentService,
                     FileService fileService,
                     LayoutService layoutService,
                     ObjectProvider<NotePublicationPlugin> notePublicationPlugin) {
    this.noteService = noteService;
  }

  /**
   * The three option arguments are accepted for the MCP tool's schema and have no effect.
   *
   * @return the note in that language (the note itself when the language is null), or null
   */
  public NoteContent getNote(long noteId, String language, Object firstOption, Object secondOption, Object thirdOption) {
    Page note = noteService.getNoteByIdAndLang(noteId, storedLanguage(noteId, language));
    return note == null ? null : new NoteContent(note.getTitle(), note.getContent(), note.getLang());
  }

  /**
   * Writes the title, and the content unless it is null, of the note in that language, as the
   * session's user.
   */
  public void updateNote(long noteId, String title, String content, String language) {
    String lang = storedLanguage(noteId, language);
    Page note = noteService.getNoteByIdAndLang(noteId, lang);
    if (note == null) {
      note = noteService.getNoteByIdAndLang(noteId, null);
      note.setLang(lang);
    }
    note.setTitle(title);
    if (content != null) {
      note.setContent(content);
    }
    noteService.createVersionOfNote(note, ConversationState.getCurrentIdentity().getUserId());
  }

  private String storedLanguage(long noteId, String language) {
    return noteService.getPageAvailableTranslationLanguages(noteId, false)
                      .stream()
                      .filter(lang -> lang.equalsIgnoreCase(language))
                      .findFirst()
                      .orElse(language);
  }

  public record NoteContent(String title, String content, String lang) {
  }
}
