/*
 * Builds, once at class load, a table from each JwsContactInfo.PhoneTypes ordinal to a fixed case
 * number from 1 to 12, so branching code can use those numbers regardless of how the enum
 * constants are ordered.
 */
package com.ixderia.secureemail.database.sync;

import com.ixderia.secureemail.model.JwsContactInfo;

/*package*/ class PhoneTypeSwitchMap {
	/*package*/ static final int[] $SwitchMap$com$ixderia$secureemail$model$JwsContactInfo$PhoneTypes;

	static {
		// The array is sized to the enum's current constant count. Slots for constants not
		// assigned below stay 0, so a 0 means no listed phone type.
		$SwitchMap$com$ixderia$secureemail$model$JwsContactInfo$PhoneTypes = new int[JwsContactInfo.PhoneTypes.values().length];
		try {
			// Each assignment sits in its own try, so a constant absent at run time raises
			// NoSuchFieldError only for that entry. That slot stays 0 while the rest still fill;
			// for example, businessPhone maps to 1 and otherFax to 12.
			$SwitchMap$com$ixderia$secureemail$model$JwsContactInfo$PhoneTypes[JwsContactInfo.PhoneTypes.businessPhone.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}

		try {
			$SwitchMap$com$ixderia$secureemail$model$JwsContactInfo$PhoneTypes[JwsContactInfo.PhoneTypes.businessPhone2.ordinal()] = 2;
		} catch (NoSuchFieldError e2) {
		}

		try {
			$SwitchMap$com$ixderia$secureemail$model$JwsContactInfo$PhoneTypes[JwsContactInfo.PhoneTypes.homePhone.ordinal()] = 3;
		} catch (NoSuchFieldError e3) {
		}

		try {
			$SwitchMap$com$ixderia$secureemail$model$JwsContactInfo$PhoneTypes[JwsContactInfo.PhoneTypes.homePhone2.ordinal()] = 4;
		} catch (NoSuchFieldError e4) {
		}

		try {
			$SwitchMap$com$ixderia$secureemail$model$JwsContactInfo$PhoneTypes[JwsContactInfo.PhoneTypes.mobilePhone.ordinal()] = 5;
		} catch (NoSuchFieldError e5) {
		}

		try {
			$SwitchMap$com$ixderia$secureemail$model$JwsContactInfo$PhoneTypes[JwsContactInfo.PhoneTypes.businessFax.ordinal()] = 6;
		} catch (NoSuchFieldError e6) {
		}

		try {
			$SwitchMap$com$ixderia$secureemail$model$JwsContactInfo$PhoneTypes[JwsContactInfo.PhoneTypes.homeFax.ordinal()] = 7;
		} catch (NoSuchFieldError e7) {
		}

		try {
			$SwitchMap$com$ixderia$secureemail$model$JwsContactInfo$PhoneTypes[JwsContactInfo.PhoneTypes.callbackPhone.ordinal()] = 8;
		} catch (NoSuchFieldError e8) {
		}

		try {
			$SwitchMap$com$ixderia$secureemail$model$JwsContactInfo$PhoneTypes[JwsContactInfo.PhoneTypes.carPhone.ordinal()] = 9;
		} catch (NoSuchFieldError e9) {
		}

		try {
			$SwitchMap$com$ixderia$secureemail$model$JwsContactInfo$PhoneTypes[JwsContactInfo.PhoneTypes.companyPhone.ordinal()] = 10;
		} catch (NoSuchFieldError e10) {
		}

		try {
			$SwitchMap$com$ixderia$secureemail$model$JwsContactInfo$PhoneTypes[JwsContactInfo.PhoneTypes.otherPhone.ordinal()] = 11;
		} catch (NoSuchFieldError e11) {
		}

		try {
			$SwitchMap$com$ixderia$secureemail$model$JwsContactInfo$PhoneTypes[JwsContactInfo.PhoneTypes.otherFax.ordinal()] = 12;
		} catch (NoSuchFieldError e12) {
		}

	}
}
