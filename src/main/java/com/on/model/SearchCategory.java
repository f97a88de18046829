/*
 * Names a search option that holds either a configName or a Runnable; each constructor sets one
 * and leaves the other null.
 */
package com.on.model;

public class SearchCategory {
    public String title;
    public String configName;
    public Runnable runnable;

    public SearchCategory(String title, String configName) {
        this.title = title;
        this.configName = configName;
    }

    public SearchCategory(String title, Runnable r) {
        this.title = title;
        this.runnable = r;
    }
}
