package com.garrirel.popularmovies.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.garrirel.popularmovies.MovieUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ServiceSaveImages extends IntentService {

    private final OkHttpClient httpClient = new OkHttpClient();

    public ServiceSaveImages() {
        super("ServiceSaveImages");
    }

    /**
     * Downloads an image into the image directory as JPEG.
     *
     * @param url image url
     * @return true if the image was downloaded and saved
     */
    private boolean saveImage(URL url) {
        boolean success = false;

        if (url != null) {
            /*  Extract file name from url (between final slash and end of string)  */
            final String urlString = url.toString();
            // For example, "a/b/c.jpg" gives "c.jpg", and the name is kept even when the source is
            // not JPEG.
            String fileName = urlString.substring(urlString.lastIndexOf("/") + 1, urlString.length());

            File fileDir = new File(MovieUtils.getImageDirectory(getApplicationContext()));

            /*  Create the image folder if it doesn't already exist    */
            if (fileDir.exists() || fileDir.mkdirs()) {
                File file = new File(fileDir, fileName);

                /*  Don't download duplicate files   */
                if (!file.exists()) {
                    HttpURLConnection urlConnection = null;
                    FileOutputStream fos = null;
                    try {
                        OkUrlFactory urlFactory = new OkUrlFactory(httpClient);
                        urlConnection = urlFactory.open(url);
                        urlConnection.setRequestMethod("GET");
                        urlConnection.connect();

                        // decodeStream gives null for undecodable data, and compress then throws
                        // the NullPointerException caught below, leaving success false.
                        Bitmap bitmap = BitmapFactory.decodeStream(urlConnection.getInputStream());

                        fos = new FileOutputStream(file);
                        // Re-encoded as JPEG at quality 100 whatever the source format.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.close();

                        urlConnection.disconnect();
                        success = true;

                    } catch (IOException | NullPointerException e) {
                        // A failed save releases the file and connection and leaves no file, so
                        // the duplicate check above lets a later save try again.
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (IOException ignored) {
                        }
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                        file.delete();
                    }
                }
            }
        }
        return success;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String posterName = intent.getStringExtra("poster_name");
        String backdropName = intent.getStringExtra("backdrop_name");

        // Without width extras, fixed entries of posterWidths and detailWidths are used.
        int posterWidth = intent.getIntExtra("poster_width", MovieUtils.posterWidths[2]);
        int backdropWidth = intent.getIntExtra("backdrop_width", MovieUtils.detailWidths[4]);

        // The two saves are independent, so a failed or null poster URL does not stop the
        // backdrop.
        saveImage(MovieUtils.buildImageUrl(posterName, posterWidth));
        saveImage(MovieUtils.buildImageUrl(backdropName, backdropWidth));
    }
}
