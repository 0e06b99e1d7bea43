package io.melbetro.notes.plugin;

/**
 * A plugin that publishes notes, handed to the MCP note tool where the platform has one.
 */
public interface NotePublicationPlugin {
}
