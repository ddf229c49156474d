package com.ixderia.secureemail;

/**
 * Resource ids the library-style views read, taken from the app's R.
 */
public final class AppResourceIds {

    private AppResourceIds() {
    }

    public static final class Styleable {
        /**
         * Attributes in index order: panelContent, panelHeightCollapsed, panelMillis, panelOpen.
         */
        public static final int[] ExpandablePanel = R.styleable.ExpandablePanel;

        private Styleable() {
        }
    }
}
