package com.obmebex.android.jobsearch.debug;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import kotlin.Lazy;
import kotlin.LazyKt;

import com.obmebex.android.jobsearch.AppUtils;
import com.obmebex.android.jobsearch.R;
import com.obmebex.android.jobsearch.ServerConfig;
import com.obmebex.android.jobsearch.util.UrlUtils;
import com.obmebex.android.jsmappservices.fcm.IndeedFCMManager;

import java.util.HashMap;

public final class DebugScreenFragment extends DialogFragment {
    private final Lazy indeedFCMManagerDelegate;
    private HashMap viewCache;

    private final IndeedFCMManager getIndeedFCMManager() {
        return (IndeedFCMManager) this.indeedFCMManagerDelegate.getValue();
    }

    public static final Companion Companion = new Companion();

    /** The static form of Companion.newInstance() (what @JvmStatic gives Kotlin callers). */
    public static DebugScreenFragment newInstance() {
        return Companion.newInstance();
    }

    private final void setupDebugButtons() {

        new AsyncTask() {

            protected String buildDebugInfo(Void... voids) {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return "";
                }
                Context context =  activity;
                String deviceId = AppUtils.getDeviceId(context);
                String deviceToken = getIndeedFCMManager().getDeviceToken(context);
                String token = deviceToken == null ? "--" : deviceToken;
                boolean pushEnabled = UrlUtils.isPushEnabled(context);
                Resources resources = activity.getResources();
                LocaleListCompat locales = ConfigurationCompat.getLocales(resources.getConfiguration());
                String homepageDomain = new ServerConfig(context).getHomepageDomain();
                return "Device ID: " + deviceId + "\n\nDevice Token: " + token + "\n\npushEnabled: " + pushEnabled + "\n\nConfig locales: " + locales + "\nHomepage domain: " + homepageDomain;
            }

            @Override
            public Object doInBackground(Object[] params) {
                return buildDebugInfo((Void[]) params);
            }

            protected void showDebugInfo(String debugInfoStr) {
                if (getActivity() != null && !isCancelled() && findCachedView(R.id.debugInfoText) != null) {
                    ((TextView) findCachedView(R.id.debugInfoText)).setText(debugInfoStr);
                }
            }

            @Override
            public void onPostExecute(Object result) {
                showDebugInfo((String) result);
            }
        }.execute(new Void[0]);

        ((Button) findCachedView(R.id.proctorSettingButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                DebugProctorScreenFragment.Companion.newInstance().show(getFragmentManager(), "DebugProctorScreenFragment");
            }
        });

        ((Button) findCachedView(R.id.apiServerSettingButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                DebugEnvSettingScreenFragment.Companion.newInstance(EnvSetting.API_SERVER).show(getFragmentManager(), "DebugEnvSettingScreenFragment");
            }
        });

        ((Button) findCachedView(R.id.mobileHomeSettingButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                DebugEnvSettingScreenFragment.Companion.newInstance(EnvSetting.MOBILE_HOME).show(getFragmentManager(), "DebugEnvSettingScreenFragment");
            }
        });

        ((Button) findCachedView(R.id.testSameDeviceTokenButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Context context = getContext();
                if (context != null) {
                    getIndeedFCMManager().updateDeviceToken(context, "YOUR_FCM_DEVICE_TOKEN_1", true);
                    getIndeedFCMManager().updateDeviceToken(context, "YOUR_FCM_DEVICE_TOKEN_1", true);
                }
            }
        });

        ((Button) findCachedView(R.id.testDiffDeviceTokenButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Context context = getContext();
                if (context != null) {
                    getIndeedFCMManager().updateDeviceToken(context, "YOUR_FCM_DEVICE_TOKEN_1", true);
                    getIndeedFCMManager().updateDeviceToken(context, "YOUR_FCM_DEVICE_TOKEN_2", true);
                }
            }
        });
    }

    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            View rootView = getView();
            if (rootView == null) {
                return null;
            }
            view = rootView.findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }


    public DebugScreenFragment() {
        this.indeedFCMManagerDelegate = LazyKt.lazy(new FcmManagerInjector(this, "", null, null));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_debug_screen, viewGroup, false);
        getDialog().setTitle("JobSearch DEBUG view");
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public void onStart() {
        super.onStart();
        setupDebugButtons();
    }

    public static final class Companion {
        private Companion() {
        }

        public final DebugScreenFragment newInstance() {
            return new DebugScreenFragment();
        }
    }


}
