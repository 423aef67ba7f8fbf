package cst.equatorial.interfaces;

/**
 * Single-method callback that OnActivityAlert.showAlert takes for its positive button.
 */
public interface OnRequestAction {
    /**
     * Request to perform an action after touching the positive button.
     * For ex.: call "refresh" request or another ..
     */
    public void requestDataAction();
}
