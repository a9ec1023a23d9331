package com.syvivel.adekberjilbabungu;

public final class AttrResources {

    private AttrResources() {
    }

    public static final class Styleable {
        /**
         * fixedDimension, heightRatio, parentId, widthRatio, at indices 0 to 3.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
