/*
 * Stand-in for the maker's ini parser library, which can't be had. Every application name reads the
 * common ini, $QUATEREN_HOME/conf/arcotcommon.ini (the system property quateren.home, where set, takes the
 * place of the environment variable); parsing is handed on to ini4j.
 */
package com.quateren.ini.parser;

import java.io.File;
import java.io.IOException;

import org.ini4j.Config;
import org.ini4j.Ini;

public class ConfigurationManager {
    public static final String COMMON_INI = "arcotcommon.ini";

    /** Returns the common ini, or null when there is no such file. */
    public static IniConfiguration getIniConfiguration(String appName) {
        String home = System.getProperty("quateren.home", System.getenv("QUATEREN_HOME"));
        File file = new File(home + "/conf/" + COMMON_INI);
        if (!file.isFile()) {
            return null;
        }
        Ini ini = new Ini();
        Config config = ini.getConfig().clone();
        config.setEscape(false);
        ini.setConfig(config);
        try {
            ini.load(file);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file + " for " + appName, e);
        }
        return new IniConfiguration(ini);
    }
}
