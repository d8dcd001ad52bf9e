package com.mivorio.dev476632.app507460;

/**
 * The app's styleables (res/values/shell.xml) for its own views.
 */
final class AppStyleables {
    private AppStyleables() {
    }

    static final class StyleableIds {
        /** Index 0: the scrim drawn over the system window insets. */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private StyleableIds() {
        }
    }
}
