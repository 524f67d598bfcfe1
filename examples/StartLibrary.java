/*
 * Starts the configuration and key managers, makes sure a global key and a key for EXAMPLEORG
 * exist, and encrypts the argument with the organization's first key. The Base64 cipher text is
 * stored as key Cipher of configuration EXAMPLE/Secret. The value is then read back through the
 * configuration manager and decrypted with the same key, so the printed lines trace a full round
 * trip through both managers.
 */
import com.quateren.common.config.api.CommonConfigMgmt;
import com.quateren.common.config.api.OrgConfigManager;
import com.quateren.common.config.model.ConfigDetails;
import com.quateren.common.crypto.QuaterenCryptoUtil;
import com.quateren.common.key.api.KeyManager;
import com.quateren.common.key.api.KeyMgmt;
import com.quateren.common.key.impl.KeyInfo;
import com.quateren.crypto.Base64;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

/**
 * Starts the library the way a server program does, then encrypts its argument with an organization's
 * key and keeps the result in that organization's configuration. Run by scripts/example.sh.
 */
public class StartLibrary {
    private static final String ORG = "EXAMPLEORG";
    private static final String CONFIG = "EXAMPLE/Secret";

    public static void main(String[] args) throws Exception {
        // With no argument the text "hello" is encrypted.
        String text = args.length > 0 ? args[0] : "hello";
        CommonConfigMgmt.getInstance().initialize();
        KeyMgmt.getInstance().initialize();
        System.out.println("initialize: configuration and keys loaded, listeners registered");

        KeyManager keys = KeyMgmt.getInstance().getKeyManager();
        // A global key is inserted only when getGlobalKey returns null, so a later run reuses the
        // stored key instead of adding another.
        if (keys.getGlobalKey() == null) {
            keys.insertGlobalKey("globalkey", "SOFTWARE");
        }
        System.out.println("global key: seqId " + keys.getGlobalKey().getSeqId() + ", label " + keys.getGlobalKey().getKeyLabelValue());
        // As with the global key, the organization key is inserted only when the organization has
        // no key list yet.
        if (keys.getOrgKeyMap().get(ORG) == null) {
            keys.insertKey(ORG, "orgkey", "SOFTWARE", false);
        }
        List<KeyInfo> orgKeys = keys.getOrgKeyMap().get(ORG);
        // The first key of the organization's list is used both to encrypt and, further down, to
        // decrypt.
        KeyInfo orgKey = orgKeys.get(0);
        System.out.println("organization key: seqId " + orgKey.getSeqId() + ", label " + orgKey.getKeyLabelValue());

        QuaterenCryptoUtil crypto = QuaterenCryptoUtil.getInstance();
        // The text becomes UTF-8 bytes, and the cipher bytes are Base64-encoded so they can be
        // kept as a string configuration value.
        String cipher = Base64.encode(crypto.encryptUsingPlainKeyLabel(orgKey, text.getBytes(StandardCharsets.UTF_8)));
        System.out.println("encrypted '" + text + "': " + cipher);

        OrgConfigManager configs = CommonConfigMgmt.getInstance().getOrgConfigManager();
        ConfigDetails details = new ConfigDetails();
        details.setOrgName(ORG);
        details.setConfigName(CONFIG);
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("Cipher", cipher);
        details.setConfigKeyValueMap(values);
        configs.setOrgConfig(details, false);
        // The value is read back through getOrgConfig rather than taken from the local map, so the
        // printout shows what the manager holds.
        String stored = configs.getOrgConfig(ORG, CONFIG).getConfigKeyValueMap().get("Cipher");
        System.out.println("organization configuration " + CONFIG + ": Cipher=" + stored);
        // Base64.decode reverses the encoding of the stored value before decrypting; with the
        // default argument the last line prints 'hello' again.
        byte[] plain = crypto.decryptUsingPlainKeyLabel(orgKey, Base64.decode(stored));
        System.out.println("decrypted: '" + new String(plain, StandardCharsets.UTF_8) + "'");
    }
}
