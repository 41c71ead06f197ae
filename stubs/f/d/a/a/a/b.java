// Replacement for the speech recognition SDK: hands on to Debian's pocketsphinx with its US English
// model (audio converted by Debian's ffmpeg). Written only from the app's calls in TextActivity.
package f.d.a.a.a;

/** Where the audio of a recognition request comes from. */
public enum b {
    /** The audio bytes are carried in the request itself. */
    QCloudSourceTypeData,
    /** The audio is fetched from a URL given in the request. */
    QCloudSourceTypeUrl
}
