/*
 * Callbacks reporting whether an email registration attempt succeeded or failed.
 */
package cst.equatorial.interfaces;

public interface OnEmailRegistration {

    public void onRegistrationSuccess();
    public void onRegistrationFailed();
}
