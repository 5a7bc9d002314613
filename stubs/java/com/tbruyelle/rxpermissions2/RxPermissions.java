// Stand-in for com.tbruyelle.rxpermissions2.RxPermissions (RxPermissions is not served by the
// registries here). Asks through Android's own permission API from a headless fragment and emits
// the answers Android gives.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.subjects.AsyncSubject;

// Fragment's own permission calls are deprecated, but the Activity Result API that replaces them
// cannot register a request after the activity has started, and these requests come on demand.
@SuppressWarnings("deprecation")
public class RxPermissions {
    private static final String TAG = "RxPermissions";
    private static final int REQUEST_CODE = 42;

    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * One Permission per name, in the order asked. Granted ones are answered at once; the rest are
     * asked together in one system request. Subscribe on the main thread.
     */
    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.defer(() -> {
            PermissionsFragment fragment = fragment();
            List<Observable<Permission>> answers = new ArrayList<>();
            List<String> toAsk = new ArrayList<>();
            for (String name : permissions) {
                if (ContextCompat.checkSelfPermission(activity, name) == PackageManager.PERMISSION_GRANTED) {
                    answers.add(Observable.just(new Permission(name, true, false)));
                    continue;
                }
                AsyncSubject<Permission> pending = fragment.pending.get(name);
                if (pending == null) {
                    pending = AsyncSubject.create();
                    fragment.pending.put(name, pending);
                    toAsk.add(name);
                }
                answers.add(pending);
            }
            if (!toAsk.isEmpty()) {
                fragment.requestPermissions(toAsk.toArray(new String[0]), REQUEST_CODE);
            }
            // AsyncSubject keeps its answer for a late subscriber: answers may come in any order.
            return Observable.concat(answers);
        });
    }

    private PermissionsFragment fragment() {
        FragmentManager manager = activity.getSupportFragmentManager();
        PermissionsFragment fragment = (PermissionsFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new PermissionsFragment();
            manager.beginTransaction().add(fragment, TAG).commitNow();
        }
        return fragment;
    }

    /** Headless fragment that receives the system's answers. */
    public static class PermissionsFragment extends Fragment {
        final Map<String, AsyncSubject<Permission>> pending = new HashMap<>();

        public PermissionsFragment() {
            setRetainInstance(true);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            if (permissions.length == 0) {
                // The request was interrupted: nothing was granted.
                for (String name : new ArrayList<>(pending.keySet())) {
                    answer(name, false);
                }
                return;
            }
            for (int i = 0; i < permissions.length; i++) {
                answer(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
        }

        private void answer(String name, boolean granted) {
            AsyncSubject<Permission> subject = pending.remove(name);
            if (subject != null) {
                subject.onNext(new Permission(name, granted, shouldShowRequestPermissionRationale(name)));
                subject.onComplete();
            }
        }
    }
}
