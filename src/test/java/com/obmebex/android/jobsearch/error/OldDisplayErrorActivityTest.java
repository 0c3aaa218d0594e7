/*
 * Robolectric tests of DisplayErrorActivity, each opened with an Intent that
 * buildIntentForErrorActivity makes from an ApiResult carrying only an error. Shown texts are read
 * with visibleTexts from the window's decor view. What the activity reported is read as the last
 * entry of Crashlytics.reportedExceptions(), so each last() check holds only right after the open
 * or click that reported. setConnected switches connectivity between two retry clicks, so one test
 * covers both the offline and the online branch.
 */
package com.obmebex.android.jobsearch.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;
import com.obmebex.android.jobsearch.DisplayErrorActivity;
import com.obmebex.android.jobsearch.LaunchActivity;
import com.obmebex.android.jobsearch.R;
import com.obmebex.android.jobsearch.TestViewsKt;
import com.obmebex.android.jsmbackendservices.nativeapi.ApiError;
import com.obmebex.android.jsmbackendservices.nativeapi.ApiResult;
import com.obmebex.android.jsmbackendservices.nativeapi.ErrorData;
import com.obmebex.android.jsmbackendservices.nativeapi.ErrorType;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The older error screen (DisplayErrorActivity.java, tested from Java), opened from an ApiResult's error. */
@RunWith(RobolectricTestRunner.class)
public class OldDisplayErrorActivityTest {
    /**
     * The application is both the Intent's context and the source of every expected string, so
     * expectations follow the same resources the activity uses.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * The error goes into an ApiResult with a null value; setup() runs create, start and resume so
     * the views exist when the activity is returned.
     */
    private DisplayErrorActivity open(ApiError error) {
        return Robolectric.buildActivity(DisplayErrorActivity.class,
                DisplayErrorActivity.Companion.buildIntentForErrorActivity(context, new ApiResult<Object>(null, error))).setup().get();
    }

    /**
     * Only shown views count, so texts of hidden layouts never appear in the list.
     */
    private List<String> texts(DisplayErrorActivity activity) {
        return TestViewsKt.visibleTexts(activity.getWindow().getDecorView());
    }

    @Test
    public void networkErrorShowsTheInternetTextsAndReportsTheException() {
        // Kept in a variable so the assertion compares against this very Throwable.
        IOException cause = new IOException("timeout");
        DisplayErrorActivity activity = open(new ApiError(ErrorType.NETWORK_ERR, null, null, cause));
        assertTrue(texts(activity).containsAll(Arrays.asList(
                context.getString(R.string.no_internet_connection_title), context.getString(R.string.no_internet_connection_subtitle))));
        // For a network error the reported Throwable is the error's cause itself, not a wrapper.
        assertEquals(cause, last());
    }

    @Test
    public void otherErrorsShowTheServerTextsAndReportTheirErrorsOrMessage() {
        // Several ErrorData entries are joined as "code : message" separated by ", ", which gives
        // "E1 : bad, E2 : worse" for these two.
        DisplayErrorActivity activity = open(new ApiError(ErrorType.OTHER_ERR, null,
                Arrays.asList(new ErrorData("E1", "bad"), new ErrorData("E2", "worse")), null));
        assertTrue(texts(activity).contains(context.getString(R.string.no_indeed_connection_title)));
        assertEquals("E1 : bad, E2 : worse", last().getMessage());

        // With no error list, the error's own message string is reported.
        open(new ApiError(ErrorType.OTHER_ERR, "server says no", null, null));
        assertEquals("server says no", last().getMessage());
        // A null ApiError falls back to the unknown_error string as the reported message; only the
        // report is checked, not the screen.
        open(null);
        assertEquals(context.getString(R.string.unknown_error), last().getMessage());
    }

    @Test
    public void retryWhileOfflineToastsAndStays_onlineRelaunchesTheApp() {
        DisplayErrorActivity activity = open(new ApiError(ErrorType.NETWORK_ERR, null, null, null));
        Button retry = activity.findViewById(R.id.retryButton);
        // Offline, a click must show the no_connection_toast text, keep the button enabled and
        // leave the activity open.
        CoreTestSupportKt.setConnected(context, false);
        retry.performClick();
        assertEquals(context.getString(R.string.no_connection_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(retry.isEnabled());
        assertFalse(activity.isFinishing());

        // Online, the click starts LaunchActivity and finishes this screen; the main looper is
        // idled first in case the start is posted rather than run inside the click.
        CoreTestSupportKt.setConnected(context, true);
        retry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LaunchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * The newest report is the list's last element; with nothing reported the index is -1 and get
     * throws IndexOutOfBoundsException, failing the caller.
     */
    private static Throwable last() {
        List<Throwable> reported = Crashlytics.reportedExceptions();
        return reported.get(reported.size() - 1);
    }
}
