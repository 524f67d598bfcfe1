/*
 * Stand-in for the maker's ini parser library, which can't be had: the sections of one ini file.
 */
package com.quateren.ini.parser;

import java.util.HashMap;
import java.util.Map;

import org.ini4j.Ini;

public class IniConfiguration {
    private final Ini ini;

    IniConfiguration(Ini ini) {
        this.ini = ini;
    }

    /** Returns the named section, or null when the file has none. */
    public IniSection getSection(String name) {
        Ini.Section section = ini.get(name);
        return section == null ? null : new IniSection(section);
    }

    /** Returns the entries of the named section; empty when the file has no such section. */
    public Map getMap(String name) {
        Ini.Section section = ini.get(name);
        return section == null ? new HashMap<String, String>() : new HashMap<String, String>(section);
    }
}
