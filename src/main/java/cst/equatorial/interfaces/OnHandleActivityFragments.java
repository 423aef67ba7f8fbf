/*
 * Host callbacks that add, replace or remove a fragment named by tag.
 */
package cst.equatorial.interfaces;

public interface OnHandleActivityFragments {

    public void onAddFragment(String fragmentTag);
    public void onReplaceFragment(String fragmentTag);
    public void onRemoveFragment(String fragmentTag);
}
