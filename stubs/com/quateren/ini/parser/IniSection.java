/*
 * Stand-in for the maker's ini parser library, which can't be had: one section of an ini file.
 */
package com.quateren.ini.parser;

import org.ini4j.Profile;

public class IniSection {
    private final Profile.Section section;

    IniSection(Profile.Section section) {
        this.section = section;
    }

    /** Returns the value of the key, or null when the section has no such key. */
    public String getStringValue(String key) {
        return section.get(key);
    }
}
