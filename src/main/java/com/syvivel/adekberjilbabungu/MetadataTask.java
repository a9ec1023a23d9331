package com.syvivel.adekberjilbabungu;

import android.os.AsyncTask;

/**
 * Looks up a track's metadata in the background and hands it to its listener on the main thread.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, StreamMetadata> {

    public interface Listener {
        void onMetadataReady(StreamMetadata metadata);

        void onError(Throwable error);
    }

    private final Listener listener;
    private Throwable error;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * The lookup itself; what it throws goes to the listener's onError.
     */
    protected abstract StreamMetadata lookUp(P source) throws Exception;

    @SafeVarargs
    @Override
    protected final StreamMetadata doInBackground(P... params) {
        try {
            return lookUp(params[0]);
        } catch (Exception e) {
            this.error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (this.error != null) {
            this.listener.onError(this.error);
        } else {
            this.listener.onMetadataReady(metadata);
        }
    }
}
