/*
 * Shows an error screen built from intent extras and lets the user retry by relaunching the app.
 * Companion.buildIntentForErrorActivity turns an ApiResult into an intent carrying an ErrorType
 * ordinal as the error code, plus a title and subtitle, and reports the error to Crashlytics along
 * the way. onCreate reads the title and subtitle back, and the error code is read lazily from the
 * intent. Retry, from either the button or the back key, stays on the screen while offline for
 * network errors only; otherwise it restarts the app's launch activity.
 */
package com.obmebex.android.jobsearch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import com.crashlytics.android.Crashlytics;
import com.obmebex.android.common.network.NetworkUtils;
import com.obmebex.android.jsmbackendservices.nativeapi.ApiError;
import com.obmebex.android.jsmbackendservices.nativeapi.ApiResult;
import com.obmebex.android.jsmbackendservices.nativeapi.ErrorData;
import com.obmebex.android.jsmbackendservices.nativeapi.ErrorType;

import java.util.HashMap;
import java.util.List;

public final class DisplayErrorActivity
  extends LocalizedActivity
{
  public static final Companion Companion = new Companion();
  /**
   * This is evaluated on the first getErrorCode call, so it reads the intent this activity was
   * started with.
   */
  private final Lazy errorCode = LazyKt.lazy(new ErrorCodeReader());
  private HashMap viewCache;

  final class ErrorCodeReader
    extends Lambda<Integer>
    implements Function0<Integer>
  {
    ErrorCodeReader()
    {
      super(0);
    }

    public final int readErrorCode()
    {
      // A missing extra yields 0, which matches whichever ErrorType constant is declared first.
      return DisplayErrorActivity.this.getIntent().getIntExtra("com.obmebex.android.jobsearch.extra.error_code", 0);
    }

    @Override
    public Integer invoke()
    {
      return readErrorCode();
    }
  }
  
  private final void handleRetry()
  {
    // Only a network error is gated on connectivity; any other code relaunches at once.
    if (getErrorCode() == ErrorType.NETWORK_ERR.ordinal())
    {
      // While offline, the toast tells the user why nothing happened, and the button is re-enabled
      // so they can try again.
      if (!NetworkUtils.Companion.isNetworkAvailable(getApplicationContext()))
      {
        Toast.makeText(this, R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
        Button retryButton = (Button)findViewCached(R.id.retryButton);
        retryButton.setEnabled(true);
        return;
      }
    }
    relaunchTheApp();
  }

  private final void relaunchTheApp()
  {
    // Posting to a view queues the relaunch on the main thread instead of running it inside the
    // click or back-key handler.
    findViewCached(R.id.errorTextTitle).post(new Runnable()
    {
      @Override
      public final void run()
      {
        Intent launchIntent = DisplayErrorActivity.this.getPackageManager().getLaunchIntentForPackage(DisplayErrorActivity.this.getPackageName());
        DisplayErrorActivity.this.startActivity(launchIntent);
        // Finishing closes the error screen once the launch activity has been started.
        DisplayErrorActivity.this.finish();
      }
    });
  }

  private final int getErrorCode()
  {
    // The first call runs ErrorCodeReader; later calls reuse the stored value.
    return ((Number)this.errorCode.getValue()).intValue();
  }
  
  @Override
  public View findViewCached(int id)
  {
    // The map is created on first lookup. A null from findViewById is stored too, but since get
    // returns null either way, the lookup is repeated next time.
    if (this.viewCache == null) {
      this.viewCache = new HashMap();
    }
    View view = (View)this.viewCache.get(Integer.valueOf(id));
    if (view == null)
    {
      view = findViewById(id);
      this.viewCache.put(Integer.valueOf(id), view);
    }
    return view;
  }
  
  @Override
  public void onBackPressed()
  {
    // Back does not leave the screen; it behaves like retry, but without disabling the button
    // first.
    handleRetry();
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_error);
    TextView textView = (TextView)findViewCached(R.id.errorTextTitle);
    textView.setText(getIntent().getStringExtra("com.obmebex.android.jobsearch.extra.error_title"));
    textView = (TextView)findViewCached(R.id.errorTextSubTitle);
    textView.setText(getIntent().getStringExtra("com.obmebex.android.jobsearch.extra.error_subtitle"));
    findViewCached(R.id.retryButton).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        // Disable first so that handleRetry can re-enable the button when offline.
        Button retryButton = (Button)DisplayErrorActivity.this.findViewCached(R.id.retryButton);
        retryButton.setEnabled(false);
        handleRetry();
      }
    });
  }
  
  public static final class Companion
  {
    private Companion() {}

    /**
     * Sends one Crashlytics report per call. If the API error carries an exception, that exception
     * is reported; otherwise a new Throwable with a message built from the result is reported.
     */
    private final void logError(ApiResult<? extends Object> apiResult, Context context)
    {
      List<ErrorData> errors = null;
      ApiError apiError;
      Throwable exception;
      if (apiResult != null && (apiError = apiResult.getError()) != null) {
        exception = apiError.getException();
      } else {
        exception = null;
      }
      if (exception != null)
      {
        Crashlytics.logException(exception);
      }
      else
      {
        if (apiResult != null)
        {
          ApiError resultError = apiResult.getError();
          if (resultError != null) {
            errors = resultError.getErrors();
          }
        }
        // Prefer the detailed errors, then the plain message, then a generic text.
        String message;
        if (errors != null && !errors.isEmpty())
        {
          // Each item is formatted by ErrorFormatter. For example, items with code 12 and message
          // "bad" and code 7 and message "gone" give "12 : bad, 7 : gone". A limit of -1 means no
          // truncation, so "..." is never appended.
          message = CollectionsKt.joinToString(errors, ", ", "", "", -1, "...", ErrorFormatter.INSTANCE);
        }
        else if (apiResult != null)
        {
          ApiError resultError = apiResult.getError();
          if (resultError != null)
          {
            message = resultError.getMsg();
            if (message == null) {
              message = "";
            }
          }
          else
          {
            message = "";
          }
        }
        else
        {
          message = "";
        }
        // A null msg was already turned into an empty string, so both cases end up here and the
        // report never has an empty message.
        if (message.length() == 0) {
          message = context.getResources().getString(R.string.unknown_error);
        }
        Crashlytics.logException(new Throwable(message));
      }
    }

    public final Intent buildIntentForErrorActivity(Context context, ApiResult<? extends Object> apiResult)
    {
      Intent intent = new Intent(context, DisplayErrorActivity.class);
      // NEW_TASK together with CLEAR_TASK starts the screen in a fresh task with all other
      // activities of that task removed. NEW_TASK also allows starting it from a non-activity
      // context.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      // These defaults remain when the result is null or carries no error.
      String title = context.getString(R.string.no_indeed_connection_title);
      String subtitle = context.getString(R.string.no_indeed_connection_subtitle);
      // OTHER_ERR is the fallback code and is overwritten below when the result has an error.
      intent.putExtra("com.obmebex.android.jobsearch.extra.error_code", ErrorType.OTHER_ERR.ordinal());
      ApiError apiError;
      if (apiResult != null) {
        apiError = apiResult.getError();
      } else {
        apiError = null;
      }
      if (apiError != null)
      {
        intent.putExtra("com.obmebex.android.jobsearch.extra.error_code", apiError.getErrorType().ordinal());
        // Only NETWORK_ERR gets the no-internet texts; every other type gets the same texts as the
        // defaults above.
        switch (apiError.getErrorType())
        {
        default: 
          title = context.getString(R.string.no_indeed_connection_title);
          subtitle = context.getString(R.string.no_indeed_connection_subtitle);
          break;
        case NETWORK_ERR: 
          title = context.getString(R.string.no_internet_connection_title);
          subtitle = context.getString(R.string.no_internet_connection_subtitle);
        }
      }
      intent.putExtra("com.obmebex.android.jobsearch.extra.error_title", title);
      intent.putExtra("com.obmebex.android.jobsearch.extra.error_subtitle", subtitle);
      // The error is logged each time an intent is built, whether or not the intent is ever
      // started.
      logError(apiResult, context);
      return intent;
    }
  }
}
