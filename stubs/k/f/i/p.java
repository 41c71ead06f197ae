/*
 * Stand-in for RxHttp's request factory (served by no registry; the app calls it by these short
 * names): n(path) starts a GET on the base URL that init() was given. Written from the app's calls.
 */
package k.f.i;

import okhttp3.OkHttpClient;

public class p {
    static OkHttpClient client;
    static String baseUrl;

    public static void init(OkHttpClient httpClient, String url) {
        client = httpClient;
        baseUrl = url;
    }

    public static r n(String path) {
        return new r(path);
    }
}
