/*
 * Keeps signup form data and progress in the private "Signup" shared preferences, mirrored in the
 * fields of a lazily created singleton. The constructor opens the store, and loadPreferences
 * copies each stored value into its field. Each field-backed setter updates its field and then
 * commits the same key. The per-client verified flag and both timestamps have no fields and go
 * straight to the store. reset clears the store and reloads the fields.
 */
package com.ixderia.secureemail.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.util.StringUtils;

public class SignupPreferences {
    private SharedPreferences preferences;

    private SignupState signupState;
    private String firstName;
    private String lastName;
    private String emailUser;
    private String emailDomain;
    private String password;
    private String emailClient;

    public enum SignupState {
        SIGNUP, PROCESSING, FINISH, ERROR
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, so the application's
     * preferences are opened only then.
     */
    private static class InstanceHolder {
        private static final SignupPreferences INSTANCE = new SignupPreferences();
    }

    public static SignupPreferences getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private SignupPreferences() {
        preferences = SecureEmailApplication.getInstance().getSharedPreferences("Signup", Context.MODE_PRIVATE);
        loadPreferences();
    }

    private void loadPreferences() {
        // The state is stored as its ordinal, and a missing key yields SIGNUP. A stored ordinal
        // beyond the current constants throws ArrayIndexOutOfBoundsException.
        signupState = SignupState.values()[preferences.getInt("signup_state", SignupState.SIGNUP.ordinal())];
        lastName = preferences.getString("last_name", null);
        firstName = preferences.getString("first_name", null);
        emailUser = preferences.getString("email_user", null);
        emailDomain = preferences.getString("email_domain", null);
        password = preferences.getString("password", null);
        emailClient = preferences.getString("email_client", null);
    }

    public SignupState getSignupState() {
        return signupState;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmailUser() {
        return emailUser;
    }

    public String getEmailDomain() {
        return emailDomain;
    }

    /**
     * Null unless both parts are non-empty; otherwise the two parts are joined with "@", so user
     * "x" and domain "y" give "x@y".
     */
    public String getEmail() {
        return (StringUtils.isNullOrEmpty(emailUser) || StringUtils.isNullOrEmpty(emailDomain)) ? null : emailUser + "@" + emailDomain;
    }

    public String getPassword() {
        return password;
    }

    public String getEmailClient() {
        return emailClient;
    }

    public void setEmailClient(String emailClient) {
        this.emailClient = emailClient;
        // commit writes synchronously before returning, and its boolean result is ignored here and
        // in the other setters.
        preferences.edit().putString("email_client", emailClient).commit();
    }

    public void setSignupState(SignupState signupState) {
        this.signupState = signupState;
        preferences.edit().putInt("signup_state", signupState.ordinal()).commit();
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
        preferences.edit().putString("first_name", firstName).commit();
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
        preferences.edit().putString("last_name", lastName).commit();
    }

    public void setEmailUser(String emailUser) {
        this.emailUser = emailUser;
        preferences.edit().putString("email_user", emailUser).commit();
    }

    public void setEmailDomain(String emailDomain) {
        this.emailDomain = emailDomain;
        preferences.edit().putString("email_domain", emailDomain).commit();
    }

    public void setPassword(String password) {
        this.password = password;
        preferences.edit().putString("password", password).commit();
    }

    public void setEmailClientVerified(String emailClient, boolean verified) {
        // The client name is appended to the key without a separator, so each client gets its own
        // flag; a null client gives the key suffix "null".
        preferences.edit().putBoolean("is_email_client_verified" + emailClient, verified).commit();
    }

    public boolean isEmailClientVerified(String emailClient) {
        return preferences.getBoolean("is_email_client_verified" + emailClient, false);
    }

    public void setStartCreationTime(long millis) {
        preferences.edit().putLong("start_creation_time", millis).commit();
    }

    public long getStartCreationTime() {
        // With no stored value this returns the current time, so each call on an unset start
        // returns a different value.
        return preferences.getLong("start_creation_time", System.currentTimeMillis());
    }

    public void setEmailClientCheckedTime(String emailClient) {
        // Stores the current time, not a passed value; the getter returns 0 for a client never
        // checked.
        preferences.edit().putLong("email_client_checked_time" + emailClient, System.currentTimeMillis()).commit();

    }

    public long getEmailClientCheckedTime(String emailClient) {
        return preferences.getLong("email_client_checked_time" + emailClient, 0);
    }

    public void reset() {
        // Removes every key, per-client entries included; reloading then sets the fields to null
        // and the state to SIGNUP.
        preferences.edit().clear().commit();
        loadPreferences();
    }
}
