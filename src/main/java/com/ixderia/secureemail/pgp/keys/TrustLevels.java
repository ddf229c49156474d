/*
 * Maps raw stored trust bytes onto five fixed levels and converts between those levels, display
 * labels, list indexes and key icons. getTrustLabel and getTrustIndex both normalize first, so any
 * byte lands on one of the five constants. The index order 0 to 4 (complete, full, marginal,
 * never, none) matches the array from getTrustLabels, and trustIndexToValue reverses
 * getTrustIndex.
 */
package com.ixderia.secureemail.pgp.keys;

import android.content.Context;

import com.didisoft.pgp.KeyPairInformation;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;

public class TrustLevels {
    public static final byte TRUST_COMPLETE = 127;
    public static final byte TRUST_FULL = 120;
    public static final byte TRUST_MARGINAL = 60;
    public static final byte TRUST_NEVER = 30;
    public static final byte TRUST_NONE = 0;

    /**
     * Rounds down to the nearest level: 127 stays complete, 120 to 126 become full, 60 to 119
     * marginal, 1 to 59 never, and zero or any negative byte none. For example, 90 gives 60 and 45
     * gives 30.
     */
    public static byte normalizeTrust(byte savedValue) {
        if (savedValue == TRUST_COMPLETE) {
            return TRUST_COMPLETE;
        }
        if (savedValue >= TRUST_FULL) {
            return TRUST_FULL;
        }
        if (savedValue >= TRUST_MARGINAL) {
            return TRUST_MARGINAL;
        }
        if (savedValue > TRUST_NONE) {
            return TRUST_NEVER;
        }
        return TRUST_NONE;
    }

    public static String getTrustLabel(byte trustLevel) {
        int id;
        switch (normalizeTrust(trustLevel)) {
            case TRUST_MARGINAL /*60*/:
                id = R.string.trust_level_marginal;
                break;
            case TRUST_FULL /*120*/:
                id = R.string.trust_level_trusted;
                break;
            case TRUST_COMPLETE /*127*/:
                id = R.string.trust_level_complete_trusted;
                break;
            case TRUST_NEVER /*30*/:
                id = R.string.trust_level_not_trusted;
                break;
            default:
                id = R.string.trust_level_none;
                break;
        }
        // The label is resolved through the application instance, so the application must already
        // exist when this is called.
        return SecureEmailApplication.getInstance().getString(id);
    }

    public static String[] getTrustLabels() {
        Context context = SecureEmailApplication.getInstance();
        // The order here defines the meaning of each trust index; changing it breaks getTrustIndex
        // and trustIndexToValue.
        return new String[]{context.getString(R.string.trust_level_complete_trusted), context.getString(R.string.trust_level_trusted), context.getString(R.string.trust_level_marginal), context.getString(R.string.trust_level_not_trusted), context.getString(R.string.trust_level_none)};
    }

    /**
     * Returns the position of the key's normalized trust in the getTrustLabels array, so a raw
     * trust of 100 gives index 2, the marginal label.
     */
    public static int getTrustIndex(KeyPairInformation keyInfo) {
        switch (normalizeTrust(keyInfo.getTrust())) {
            case TRUST_MARGINAL /*60*/:
                return 2;
            case TRUST_FULL /*120*/:
                return 1;
            case TRUST_COMPLETE /*127*/:
                return 0;
            case TRUST_NEVER /*30*/:
                return 3;
            default:
                return 4;
        }
    }

    /**
     * Any index outside 0 to 3, including 4 and negative values, maps to TRUST_NONE.
     */
    public static byte trustIndexToValue(int index) {
        switch (index) {
            case 0:
                return TRUST_COMPLETE;
            case 1:
                return TRUST_FULL;
            case 2:
                return TRUST_MARGINAL;
            case 3:
                return TRUST_NEVER;
            default:
                return TRUST_NONE;
        }
    }

    /**
     * Uses the raw byte without normalizing, but the thresholds match normalizeTrust: 120 to 127
     * give green, 60 to 119 yellow, 1 to 59 red, and zero or negative grey.
     */
    public static int getTrustIcon(byte trustLevel) {
        if (trustLevel >= TRUST_FULL) {
            return R.drawable.se_manage_public_key_ic_green_key;
        }
        if (trustLevel >= TRUST_MARGINAL) {
            return R.drawable.se_manage_public_key_ic_yellow_key;
        }
        if (trustLevel > TRUST_NONE) {
            return R.drawable.se_manage_public_key_ic_red_key;
        }
        return R.drawable.se_manage_public_key_ic_grey_key;
    }
}
