/*
 * Stand-in for RxHttp's GET request (served by no registry): q(key, value) adds a query
 * parameter, b(type) runs the request off the main thread and turns the JSON answer into the
 * asked class.
 */
package k.f.i;

import com.google.gson.Gson;

import java.io.IOException;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class r {
    private final HttpUrl.Builder url;

    r(String path) {
        url = HttpUrl.get(p.baseUrl).resolve(path).newBuilder();
    }

    public r q(String key, Object value) {
        url.addQueryParameter(key, String.valueOf(value));
        return this;
    }

    public <T> Observable<T> b(Class<T> type) {
        return Observable.fromCallable(() -> {
            Request request = new Request.Builder().url(url.build()).build();
            try (Response response = p.client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                return new Gson().fromJson(response.body().string(), type);
            }
        }).subscribeOn(Schedulers.io());
    }
}
