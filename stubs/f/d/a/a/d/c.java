// Replacement for the speech recognition SDK: hands on to Debian's pocketsphinx with its US English
// model (audio converted by Debian's ffmpeg). Written only from the app's calls in TextActivity.
package f.d.a.a.d;

/** Receives the outcome of a recognition request, on the main thread. */
public interface c {
    /**
     * status 2: result holds the recognised text; 3: nothing recognised (result null);
     * -1: failure, result is {"response":{"error":{"message":"..."}}} and exception is the cause.
     */
    void c(b recognizer, long requestId, String result, int status, Exception exception);
}
