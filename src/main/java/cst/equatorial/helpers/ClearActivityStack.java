/*
 * Keeps a single process-wide list of finish callbacks, and finishActivities calls every non-null
 * one and then empties the list. Each registration therefore fires once, and the list holds its
 * listeners until then.
 */
package cst.equatorial.helpers;

import java.util.ArrayList;

public class ClearActivityStack {

    private ArrayList<OnFinishActivityListener> listToFinish = new ArrayList<>();
    private static ClearActivityStack instance;

    public static synchronized ClearActivityStack getInstance() {
        if (instance == null) {
            instance = new ClearActivityStack();
        }
        return instance;
    }

    public void addToFinishList(OnFinishActivityListener finishActivityListener) {
        listToFinish.add(finishActivityListener);
    }

    public void finishActivities() {
        for (OnFinishActivityListener finishActivityListener : listToFinish) {
            if (finishActivityListener != null) {
                finishActivityListener.onFinish();
            }
        }
        listToFinish.clear();
    }

    public interface OnFinishActivityListener {
        public void onFinish();
    }

}
