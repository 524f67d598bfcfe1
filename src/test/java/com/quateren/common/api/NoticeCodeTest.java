/*
 * Checks how NoticeCode descriptions are resolved. Text comes from the common message bundle with
 * {0} filled from the variables. The code's default description is used when the locale's file is
 * missing or the bundle lacks the code's key, and code 55003 gets a fixed text. toString gives the
 * "[code] : text" form. A final check confirms that every public NoticeCode constant of
 * CommonErrorCode has a key in the bundle.
 */
package com.quateren.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ResourceBundle;

import org.junit.Test;

/** Descriptions come from $QUATEREN_HOME/conf/resourcebundles/quateren-common-message_<locale>.properties. */
public class NoticeCodeTest {
    /**
     * A single variable, filling placeholder {0}.
     */
    private static final String[] VARS = { "CMN.Foo" };

    @Test
    public void exceptionMessageComesFromBundleWithVariablesFilled() {
        QuaterenCommonException e = new QuaterenCommonException(CommonErrorCode.UNKNOWN_CACHE_MODULE, VARS);
        // The bundle text differs from the default description used further down, so the wording
        // shows that the bundle was read.
        assertEquals("Unknown cache module with prefix CMN.Foo.", e.getMessage());
        assertEquals(55005, e.getErrorCode());
        assertEquals("[55005] : Unknown cache module with prefix CMN.Foo.", CommonErrorCode.UNKNOWN_CACHE_MODULE.toString(VARS));
    }

    @Test
    public void missingBundleFallsBackToDefaultDescription() {
        // no file for locale xx_XX
        assertEquals("Unknown Cache Module with prefix, CMN.Foo", CommonErrorCode.UNKNOWN_CACHE_MODULE.getDescription("xx_XX", VARS));
        // code 55003 gets its fixed text without any bundle
        assertEquals("Resource bundles not found.",
                new NoticeCode(55003, "other", NoticeCode.Category.MINOR, "no-such-bundle").getDescription());
    }

    @Test
    public void noVariablesLeavePlaceholderAndBlankLocaleReadsEnUS() {
        // With null variables the {0} placeholder stays in the text.
        assertEquals("Unknown cache module with prefix {0}.", CommonErrorCode.UNKNOWN_CACHE_MODULE.getDescription((String[]) null));
        // A blank locale reads the en_US file.
        assertEquals("Error while hashing the data.", CommonErrorCode.HASHING_ERROR.getDescription(" "));
    }

    @Test
    public void bundleHoldsEveryCommonErrorCode() throws Exception {
        ResourceBundle bundle = new CommonResourceBundle().getBundle("quateren-common-message");
        for (Field f : CommonErrorCode.class.getFields()) {
            if (f.get(null) instanceof NoticeCode) {
                // Each code's key is its decimal number, and the field name is the failure
                // message.
                assertTrue(f.getName(), bundle.containsKey(Integer.toString(((NoticeCode) f.get(null)).getCode())));
            }
        }
        // a loaded bundle without the code's key falls back to the default description
        NoticeCode notInBundle = new NoticeCode(12345, "x {0}", NoticeCode.Category.MINOR, "quateren-common-message");
        // getDescription without variables leaves the default text's {0} as it is.
        assertEquals("x {0}", notInBundle.getDescription());
        // toString fills the placeholder and prefixes the code: "x {0}" with "y" becomes "[12345]
        // : x y".
        assertEquals("[12345] : x y", notInBundle.toString(new String[] { "y" }));
    }
}
