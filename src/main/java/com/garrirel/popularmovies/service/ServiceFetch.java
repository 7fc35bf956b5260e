package com.garrirel.popularmovies.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.squareup.okhttp.OkHttpClient;
import com.garrirel.popularmovies.MovieUtils;

public class ServiceFetch extends IntentService {

    private final OkHttpClient httpClient = new OkHttpClient();

    /**
     * Only the first intent handled by this instance downloads; later ones skip the fetch.
     */
    private boolean firstRun = true;

    public ServiceFetch() {
        super("ServiceFetch");
    }

    /**
     * Builds the page url and downloads it with the http client object. Results are returned as JSON.
     *
     * @param page   Index of results page.
     * @param sortBy Index of the selected sort endpoint.
     * @return JSON string containing results page.
     */
    private String downloadPage(int page, int sortBy) {
        // sortBy must be a valid index into SORT_ENDPOINTS. For example, page 2 appends page=2 to
        // the chosen endpoint.
        String url = MovieUtils.SORT_ENDPOINTS[sortBy];
        url = MovieUtils.appendQueryParam(url, "page", page + "");

        return MovieUtils.downloadJson(url, httpClient);
    }

    /**
     * Broadcasts http results locally for processing.
     *
     * @param dataJSON JSON string
     * @param sortBy   Index of the sort the page was fetched for.
     */
    private void broadcastResult(String dataJSON, int sortBy) {
        Intent intent = new Intent("service_broadcast");
        intent.putExtra("data_json", dataJSON);
        intent.putExtra("spinner_index", sortBy);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String resultJSON = null;
        int sort = intent.getIntExtra("spinner_index", 0);

        if (firstRun) {
            firstRun = false;
            int page = intent.getIntExtra("page_number", 1);
            resultJSON = downloadPage(page, sort);
        }
        // Always broadcasts, so receivers get a null data_json whenever no fetch ran.
        broadcastResult(resultJSON, sort);
    }
}
