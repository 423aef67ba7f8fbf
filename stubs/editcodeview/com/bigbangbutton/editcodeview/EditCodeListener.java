/*
 * Stand-in for the EditCodeView library's listener (com.bigbangbutton:editcodeview is not served
 * by any registry reachable here). Only what the app calls.
 */
package com.bigbangbutton.editcodeview;

public interface EditCodeListener {
    void onCodeReady(String code);
}
