/*
 * Renders a size as its query value: width 64 and height 48 give HR64X48.
 */
package com.ixderia.billing.ews.rest;

class PhotoSize {
    private int width;
    private int height;

    @Override
    public String toString() {
        return String.format("HR%dX%d", width, height);
    }
}
