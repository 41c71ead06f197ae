// Replacement for the speech recognition SDK: hands on to Debian's pocketsphinx with its US English
// model (audio converted by Debian's ffmpeg). Written only from the app's calls in TextActivity.
package f.d.a.a.b;

/** A recognition request. */
public class c {
    private byte[] data;
    private f.d.a.a.a.b sourceType;
    private String url;
    // Set by the app; their meaning is unknown and the recogniser does not use them.
    private int unknownQ;
    private int unknownR;
    private int unknownN;
    private String unknownS;

    /** Returns a new, empty request. */
    public static c x() {
        return new c();
    }

    /** Sets the audio bytes (for source type data). */
    public void O(byte[] data) {
        this.data = data;
    }

    /** Sets where the audio comes from. */
    public void U(f.d.a.a.a.b sourceType) {
        this.sourceType = sourceType;
    }

    /** Sets the audio URL (for source type URL). */
    public void V(String url) {
        this.url = url;
    }

    /** Meaning unknown; stored only. */
    public void Q(int value) {
        this.unknownQ = value;
    }

    /** Meaning unknown; stored only. */
    public void R(int value) {
        this.unknownR = value;
    }

    /** Meaning unknown; stored only. */
    public void N(int value) {
        this.unknownN = value;
    }

    /** Meaning unknown; stored only. */
    public void S(String value) {
        this.unknownS = value;
    }

    /** The audio bytes, read by the recogniser. */
    public byte[] getData() {
        return data;
    }

    /** The source type, read by the recogniser. */
    public f.d.a.a.a.b getSourceType() {
        return sourceType;
    }

    /** The audio URL, read by the recogniser. */
    public String getUrl() {
        return url;
    }
}
