package com.mivorio.dev886230.app1016270;

/**
 * The app's declared attribute sets, by the names the custom views read them under.
 */
final class AttrResources
{
    static final class Styleable
    {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
