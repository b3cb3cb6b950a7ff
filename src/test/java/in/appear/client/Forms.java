package in.appear.client;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import static org.robolectric.Shadows.shadowOf;

/** Filling in the app's forms as a person does, step by step. */
public final class Forms {
    private Forms() {
    }

    public static void type(Activity activity, int id, String text) {
        Wait.until("view " + id, () -> activity.findViewById(id) != null);
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks, then waits for the view of the next step (none: 0). */
    public static void click(Activity activity, int id, int next) {
        shadowOf(Looper.getMainLooper()).idle(); // lets the last click's debouncing end
        activity.findViewById(id).performClick();
        Wait.until("view " + next, () -> next == 0 || activity.findViewById(next) != null);
    }

    public static void awaitError(Activity activity, int id, int error) {
        EditText input = (EditText) activity.findViewById(id);
        Wait.until(activity.getString(error), () -> activity.getString(error).equals(String.valueOf(input.getError())));
        input.setError(null);
    }
}
