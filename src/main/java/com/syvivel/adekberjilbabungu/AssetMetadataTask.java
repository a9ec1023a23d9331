package com.syvivel.adekberjilbabungu;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Looks up an asset file's title: the device's media framework reads the title tag of the file
 * at the descriptor's offset. The descriptor is closed when done.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata lookUp(AssetFileDescriptor source) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(source.getFileDescriptor(), source.getStartOffset(), source.getLength());
            return new StreamMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } finally {
            retriever.release();
            source.close();
        }
    }
}
