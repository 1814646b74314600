/*
 * Empty type; SpeechClient keeps one field of it that is only ever set to null.
 */
package app.speech.client;

public class SessionInfo {
}
