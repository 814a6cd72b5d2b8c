package ru.pelraro.mrgservice;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The game's started activities, most recent on top; held weakly so a finished activity is not
 * kept alive.
 */
class MRGSActivityStack {
    private final List<WeakReference<Activity>> mStack = new ArrayList<>();

    /**
     * The same activity may be pushed twice; pop removes every copy.
     */
    synchronized void push(Activity activity) {
        mStack.add(new WeakReference<>(activity));
    }

    /**
     * Removes the activity wherever it stands: activities may stop out of order.
     */
    synchronized void pop(Activity activity) {
        // Walks from the top down, so removing at i does not shift entries still to visit; cleared
        // references are dropped on the way.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Activity item = mStack.get(i).get();
            if (item == null || item == activity) {
                mStack.remove(i);
            }
        }
    }

    synchronized Activity peek() {
        // Cleared references above the live top are removed. The result is null when no started
        // activity remains.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Activity item = mStack.get(i).get();
            if (item != null) {
                return item;
            }
            mStack.remove(i);
        }
        return null;
    }
}
