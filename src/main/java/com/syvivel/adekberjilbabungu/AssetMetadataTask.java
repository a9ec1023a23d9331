package com.syvivel.adekberjilbabungu;

/**
 * SKELETON: to be completed (issue 5).
 */
public class AssetMetadataTask extends MetadataTask<android.content.res.AssetFileDescriptor> {
    AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata lookUp(android.content.res.AssetFileDescriptor source) throws Exception {
        return StreamMetadata.empty();
    }
}
