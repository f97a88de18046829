/*
 * Declares one refresh method that takes and returns nothing.
 */
package com.on.android.interfaces;

public interface Refreshable {

    public void refresh();

}
