/*
 * Fetches a URL with a GET request on a background thread and hands the body text, or null, to a
 * callback.
 */
package jp.co.cyvatro.sbitoshinapp.http;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpTextTask {
	public interface HttpTextTaskCallback {
		void onGetText(String text);
	}

	public void execute(String url, HttpTextTaskCallback callback) {
		// A new client is created on each call.
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(url).build();
		Call call = client.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// The callback runs on an OkHttp worker thread, not the main thread. Callers must
				// switch threads before touching UI.
				callback.onGetText(null);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.isSuccessful()) {
					// string() reads the whole body into memory and closes the response.
					callback.onGetText(response.body().string());
				} else {
					// Closed by hand here because the body is not read on this path.
					response.close();
					callback.onGetText(null);
				}
			}
		});
	}
}
