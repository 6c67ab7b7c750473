// Stand-in for RxHttp (liujingxing/rxhttp): a small POST request builder (form, multipart or JSON)
// on top of OkHttp 4, RxJava 2 and Gson. The request runs when the returned Observable is subscribed.
package rxhttp.wrapper.param;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import rxhttp.wrapper.entity.Progress;

public class RxHttp {
    /**
     * Every request goes through this one default OkHttpClient, and this stub offers no way to
     * supply a configured client, unlike RxHttp, which takes one through its init.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Gson GSON = new Gson();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final String url;
    private final boolean json;
    private boolean current;
    private final Headers.Builder headers = new Headers.Builder();
    private final List<Map.Entry<String, Object>> params = new ArrayList<>();
    private final List<Map.Entry<String, String>> files = new ArrayList<>();

    private RxHttp(String url, boolean json) {
        this.url = url;
        this.json = json;
    }

    /** POST with form fields; becomes multipart/form-data once a file is added. */
    public static RxHttp postForm(String url) { return new RxHttp(url, false); }

    /** POST with a JSON object body built from the added pairs. */
    public static RxHttp postJson(String url) { return new RxHttp(url, true); }

    /** Run the request synchronously on the subscribing thread instead of Schedulers.io(). */
    public RxHttp subscribeOnCurrent() { current = true; return this; }

    public RxHttp addHeader(String name, String value) { headers.add(name, value); return this; }

    /** Adds a header given as one "Name: value" line. */
    public RxHttp addHeader(String line) { headers.add(line); return this; }

    public RxHttp add(String key, Object value) {
        params.add(new AbstractMap.SimpleEntry<>(key, value));
        return this;
    }

    public RxHttp addFile(String key, String filePath) {
        files.add(new AbstractMap.SimpleEntry<>(key, filePath));
        return this;
    }

    public Observable<String> asString() { return run(null); }

    public <T> Observable<T> asObject(Class<T> type) {
        return asString().map(s -> {
            T t = GSON.fromJson(s, type);
            if (t == null) throw new IOException("Empty response from " + url);
            return t;
        });
    }

    /** Like asString, reporting upload progress to the consumer on the thread that writes the body. */
    public Observable<String> asUpload(Consumer<Progress> progress) { return run(progress); }

    private Observable<String> run(Consumer<Progress> listener) {
        Observable<String> o = Observable.create(emitter -> {
            RequestBody body = buildBody();
            if (listener != null) body = new CountingBody(body, listener);
            Request request = new Request.Builder().url(url).headers(headers.build()).post(body).build();
            Call call = CLIENT.newCall(request);
            emitter.setCancellable(call::cancel);
            try (Response response = call.execute()) {
                ResponseBody rb = response.body();
                String text = rb == null ? "" : rb.string();
                // A non-2xx status fails here with a plain IOException that carries the code,
                // message and URL, whereas RxHttp raises its own HttpStatusCodeException.
                if (!response.isSuccessful())
                    throw new IOException("HTTP " + response.code() + " " + response.message() + " for " + url);
                emitter.onNext(text);
                emitter.onComplete();
            } catch (Exception e) {
                emitter.tryOnError(e);
            }
        });
        return current ? o : o.subscribeOn(Schedulers.io());
    }

    private RequestBody buildBody() {
        if (json) {
            JsonObject obj = new JsonObject();
            for (Map.Entry<String, Object> p : params) obj.add(p.getKey(), toJson(p.getValue()));
            return RequestBody.create(GSON.toJson(obj), JSON);
        }
        if (files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, Object> p : params)
                if (p.getValue() != null) form.add(p.getKey(), String.valueOf(p.getValue()));
            return form.build();
        }
        MultipartBody.Builder multi = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, Object> p : params)
            if (p.getValue() != null) multi.addFormDataPart(p.getKey(), String.valueOf(p.getValue()));
        for (Map.Entry<String, String> f : files) {
            File file = new File(f.getValue());
            String type = URLConnection.guessContentTypeFromName(file.getName());
            MediaType mt = MediaType.parse(type == null ? "image/jpeg" : type);
            multi.addFormDataPart(f.getKey(), file.getName(), RequestBody.create(file, mt == null ? MediaType.get("image/jpeg") : mt));
        }
        return multi.build();
    }

    private static JsonElement toJson(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof CharSequence && !(v instanceof String)) v = v.toString();
        return GSON.toJsonTree(v);
    }

    /** Wraps a body and reports the bytes written (progress events only when the percent changes). */
    private static final class CountingBody extends RequestBody {
        private final RequestBody delegate;
        private final Consumer<Progress> listener;

        CountingBody(RequestBody delegate, Consumer<Progress> listener) {
            this.delegate = delegate;
            this.listener = listener;
        }

        @Override public MediaType contentType() { return delegate.contentType(); }

        @Override public long contentLength() throws IOException { return delegate.contentLength(); }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                long written;
                int last = -1;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    int percent = total > 0 ? (int) Math.min(100, written * 100 / total) : 0;
                    if (percent == last && written != total) return;
                    last = percent;
                    try {
                        listener.accept(new Progress(percent, written, total));
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                }
            });
            delegate.writeTo(counting);
            counting.flush();
        }
    }
}
