package com.quateren.common.key;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import com.quateren.common.api.CommonErrorCode;
import com.quateren.common.api.QuaterenCommonException;
import com.quateren.common.key.api.KeyManager;
import com.quateren.common.key.api.KeyMgmt;
import com.quateren.common.key.impl.KeyInfo;

/**
 * GLOBAL_KEY_NOT_FOUND needs a database without global keys, which the shared one (3306) may not be by
 * now: this class reads the second MariaDB instance (3307, same schema from setup) and writes nothing.
 * Fails when that instance is down or holds a global key.
 */
public class KeyManagerNoGlobalKeyTest {

    private static KeyManager keyManagerOn3307() throws Exception {
        Path conf = Files.createDirectories(Files.createTempDirectory("keys-home").resolve("conf"));
        String ini = new String(Files.readAllBytes(Paths.get(System.getenv("QUATEREN_HOME"), "conf", "arcotcommon.ini")), UTF_8);
        Files.write(conf.resolve("arcotcommon.ini"), ini.replace(":3306/", ":3307/").getBytes(UTF_8));
        System.setProperty("quateren.home", conf.getParent().toString());
        return KeyMgmt.getInstance().getKeyManager();
    }

    @Test
    public void referGlobalWithoutGlobalKeyIsRejected() throws Exception {
        KeyManager km = keyManagerOn3307();
        assertNull("second database holds a global key", km.getGlobalKey());
        QuaterenCommonException e = assertThrows(QuaterenCommonException.class,
                () -> km.insertKey("KEYTEST_NOGLOBAL", null, null, true));
        assertSame(CommonErrorCode.GLOBAL_KEY_NOT_FOUND, e.getNoticeCode());
        e = assertThrows(QuaterenCommonException.class,
                () -> km.insertKey("KEYTEST_NOGLOBAL", new KeyInfo("KEYTEST_NOGLOBAL", "orgkey", "SOFTWARE"), true));
        assertSame(CommonErrorCode.GLOBAL_KEY_NOT_FOUND, e.getNoticeCode());
        assertNull(km.getOrgKeyMap().get("KEYTEST_NOGLOBAL"));
    }
}
