/*
 * Fetches either a movie's videos or its details on a background thread and hands the text, tagged
 * with what was asked for, to a callback on the main thread.
 */
package com.garrirel.popularmovies;

import android.os.AsyncTask;

import com.squareup.okhttp.OkHttpClient;

class FetchDetailsTask extends AsyncTask<String, Void, String[]> {

    interface DetailsCallback {

        void onResult(String[] result);

    }

    private final OkHttpClient client = new OkHttpClient();
    private DetailsCallback callback = null;

    FetchDetailsTask(DetailsCallback callback) {
        this.callback = callback;
    }

    protected String[] fetchDetails(String... params) {
        // params[0] selects the request and params[1] is the movie id; any type other than
        // "videos" fetches the details JSON.
        String detailType = params[0];
        String movieId = params[1];
        String data;
        if (detailType.equals("videos")) {
            data = MovieUtils.fetchVideos(movieId, client);
        } else {
            data = MovieUtils.fetchDetailsJson(movieId, client);
        }
        // The type is returned beside the data so one callback can tell the two kinds of reply
        // apart.
        return data == null ? null : new String[] {detailType, data};
    }

    protected void deliverResult(String[] result) {
        callback.onResult(result);
    }

    @Override
    protected String[] doInBackground(String... params) {
        return fetchDetails(params);
    }

    @Override
    protected void onPostExecute(String[] result) {
        deliverResult(result);
    }

}
