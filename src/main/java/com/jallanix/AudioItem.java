/*
 * Holds one playlist track's title, location, description and type as final fields, set once by
 * the constructor.
 */
package com.jallanix;

/**
 * One track of a playlist.
 */
public class AudioItem {
    final String title;
    final String location;
    final String description;
    final String type;

    AudioItem(String title, String location, String description, String type) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.type = type;
    }
}
