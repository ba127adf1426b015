/*
 * Downloads remote files into a cache directory, one background task per request, storing each
 * file under its asset key. A readable cached file younger than 24 hours is reused without a
 * download. Otherwise the file is fetched over HTTP, written out and stamped with the current
 * time. The result is then reported through a weakly held listener, along with the caller's
 * attached object.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

@TargetApi(3)
public class AssetManager {

    // Cache period: 24 hours
    private static final int ASSET_CACHE_PERIOD = 24 * 60 * 60 * 1000;

    private static final String TAG = AssetManager.class.getSimpleName();

    /**
     * Every asset is stored directly under this directory with its key as its file name, and
     * fetching, lookup and cleanup all build paths this way.
     */
    private File mCachePath;

    /**
     * Called once per request that was given a listener, from onPostExecute. The success argument
     * mirrors item.isSuccess().
     */
    public static interface FetchListener {
        public void onFetchComplete(boolean success, FetchItem item);
    }

    public static class FetchItem {
        private String url;
        private String key;
        /**
         * A weak reference lets the listener be collected while a download is in flight; its
         * getter then returns null and no callback is made. The attached object is held until the
         * download ends, since the item may be all that holds it.
         */
        private WeakReference<FetchListener> listener;
        private Object reference;

        /**
         * Stays null unless a fresh cached copy was found or a 200 response with a body started a
         * write. After a failed write it names a deleted file.
         */
        private File path;
        private boolean success;

        public FetchListener getListener() {
            return listener == null ? null : listener.get();
        }

        public String getUrl() {
            return url;
        }

        public String getKey() {
            return key;
        }

        public File getPath() {
            return path;
        }

        public Object getReference() {
            return reference;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    private class FetchTask extends AsyncTask<FetchItem, Void, FetchItem> {
        @Override
        protected FetchItem doInBackground(FetchItem... fetchItems) {
            if (fetchItems.length == 0) return null;
            FetchItem item = fetchItems[0];

            File fetchedItem = getCachedFile(item.getKey());
            if (fetchedItem != null) {
                // pre-check: has its timestamp expired?
                long age = System.currentTimeMillis() - fetchedItem.lastModified();
                // The age must be strictly under 24 hours. A file written 23 hours ago (82,800,000
                // ms) is reused, while one 24 hours old or older is downloaded again.
                if (age < ASSET_CACHE_PERIOD) {
                    item.path = fetchedItem;
                    item.success = true;
                    return item;
                }
            }
            Log.v(TAG, "Fetching item: " + item.getKey());

            // if not, fetch it
            HttpClient client = VoxelSDK.getApiClient().getHttpClient();
            HttpGet request = new HttpGet();
            // URI.create throws IllegalArgumentException for a malformed URL, and nothing in this
            // method catches it.
            request.setURI(URI.create(item.getUrl()));

            // The finally block below reads this flag to decide whether to delete the file, so it
            // must start false.
            item.success = false;

            HttpResponse response = null;
            try {
                response = client.execute(request);
            } catch (ClientProtocolException e) {
                // do nothing, handled by null check on response
            } catch (IOException e) {
                // do nothing, handled by null check on response
            }

            // A failed request, a non-200 status or a response without an entity each return the
            // item with success false and no file written.
            if (response != null) {
                StatusLine status = response.getStatusLine();
                if (status.getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        InputStream instream = null;
                        FileOutputStream outstream = null;
                        try {
                            // The stream is opened without append, so an older or expired copy
                            // under the same key is overwritten from the start.
                            item.path = new File(mCachePath, item.key);
                            if (!item.path.exists()) {
                                item.path.createNewFile();
                            }

                            instream = entity.getContent();
                            outstream = new FileOutputStream(item.path, false);

                            byte[] buffer = new byte[2 * 1024];
                            int read = 0;
                            while (true) {
                                read = instream.read(buffer);
                                if (read < 0) break;
                                outstream.write(buffer, 0, read);
                            }
                            // Each stream is nulled right after closing so the finally block does
                            // not close it twice.
                            instream.close();
                            instream = null;

                            outstream.close();
                            outstream = null;

                            // Resetting the modification time starts the 24-hour freshness window
                            // at this download.
                            item.path.setLastModified(System.currentTimeMillis());

                            item.success = true;
                            Log.v(TAG, "Successfully fetched " + item.getKey());

                        } catch (IllegalStateException e) {
                            // fail, nothing to do
                        } catch (IOException e) {
                            // fail, nothing to do
                        } finally {
                            // A failure leaves no stream open and no partial file that the cache
                            // check would take as fresh.
                            try {
                                if (outstream != null) outstream.close();
                                if (instream != null) instream.close();
                            } catch (IOException e) {
                                // nothing more to do
                            }
                            if (!item.success) {
                                // The path was assigned at the start of the try block, before
                                // anything there can throw, so it is non-null here.
                                item.path.delete();
                            }
                        }
                    }
                }
            }

            return item;
        }

        @Override
        protected void onPostExecute(FetchItem item) {
            // AsyncTask runs this on the main thread, and the attached object reaches the listener
            // through the item.
            FetchListener listener = item.getListener();
            if (listener != null) {
                listener.onFetchComplete(item.isSuccess(), item);
            }
        }
    }

    @SuppressWarnings("unused")
    public AssetManager(File cachePath) throws FileNotFoundException {
        mCachePath = cachePath;

        if (!mCachePath.exists() && !mCachePath.mkdirs()) {
            throw new FileNotFoundException("Could not create cache path: " + cachePath);
        }

        if (!mCachePath.canWrite()) {
            throw new FileNotFoundException("Cache path: " + cachePath + " is not writable");
        }
    }

    @SuppressWarnings("unused")
    public void fetchStaticAssets() {
        // Fetch static assets as listed in the enum StaticAsset
        for (StaticAsset sa : StaticAsset.values()) {
            // No listener or attached object is passed, so these downloads only fill the cache.
            fetchItem(sa.getAssetKey(), sa.getRemoteURL());
        }
    }

    /**
     * Each call starts its own task, and nothing here merges requests for the same key.
     */
    public void fetchItem(String key, String url, Object reference, FetchListener listener) {
        FetchItem item = new FetchItem();
        item.key = key;
        item.url = url;
        if (listener != null) {
            item.listener = new WeakReference<FetchListener>(listener);
        }
        item.reference = reference;

        FetchTask task = new FetchTask();
        task.execute(item);
    }

    public void fetchItem(String key, String url) {
        fetchItem(key, url, null, null);
    }

    public File getCachedFile(String assetKey) {
        File cached = new File(mCachePath, assetKey);
        return cached.canRead() ? cached : null;
    }

    public void cleanup(String assetKey) {
        File f = getCachedFile(assetKey);
        if (f != null && f.exists()) {
            // deleteOnExit removes the file only when the JVM ends normally. Until then
            // getCachedFile still finds it, and a fetch within 24 hours reuses it.
            f.deleteOnExit();
        }
    }
}
