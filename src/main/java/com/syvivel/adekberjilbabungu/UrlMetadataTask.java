package com.syvivel.adekberjilbabungu;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Looks up a URL file's title: the device's media framework reads the file's title tag.
 */
public class UrlMetadataTask extends MetadataTask<String> {
    UrlMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata lookUp(String source) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(source, new HashMap<String, String>());
            return new StreamMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } finally {
            retriever.release();
        }
    }
}
