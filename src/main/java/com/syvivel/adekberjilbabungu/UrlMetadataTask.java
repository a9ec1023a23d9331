package com.syvivel.adekberjilbabungu;

/**
 * SKELETON: to be completed (issue 5).
 */
public class UrlMetadataTask extends MetadataTask<String> {
    UrlMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata lookUp(String source) throws Exception {
        return StreamMetadata.empty();
    }
}
