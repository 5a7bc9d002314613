/*
 * Base for splash-style loading screens: onCreate sets the splash layout, deletes a leftover app
 * folder under public Downloads when storage access allows, then calls initData and setupViews in
 * that order. openNextScreen starts city or company selection as the virtual service manager
 * requires and finishes this screen in every case. A disposable bag collects subscriptions and is
 * disposed in onDestroy.
 */
package ru.zenrenix.taxophone.view.activities.load;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;

import app.events.VirtualServiceManager;

import reactive.DisposableBag;

import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

public abstract class BaseLoadingActivity extends BaseActivity {
    /**
     * Set to null once disposed in onDestroy, so subclasses must not add to it after that point.
     */
    protected DisposableBag disposables8 = new DisposableBag();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ru.zenrenix.taxophone.R.layout.layout_splash);
        if (hasStoragePermissions()) deleteDownloadFolder();
        initData();
        setupViews();
    }

    public abstract void setupViews();

    public abstract void initData();

    public void openNextScreen() {
        // City selection is checked first, so when both are required only city selection starts;
        // when neither is, the screen just finishes.
        if (VirtualServiceManager.getInstance().isCitySelectionRequired()) {
            SelectCityActivity.startForReselection(this);
        } else if (VirtualServiceManager.getInstance().isVtmSelectionRequired()) {
            SelectVtmActivity.startForCityReset(this);
        }
        finish();
    }

    private boolean hasStoragePermissions() {
        // Runtime storage permissions are checked only from API 23 through 32; on any other
        // version this returns true without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            final boolean hasWritePermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            final boolean hasReadPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            return (hasWritePermission && hasReadPermission);
        }
        return true;
    }

    /**
     * Contents are removed first because File.delete fails on a non-empty directory; errors while
     * clearing are ignored, and the final delete runs even when the folder is absent.
     */
    private void deleteDownloadFolder() {
        File downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File targetDirectory = new File(downloadsDirectory, "Taxophone");
        if (targetDirectory.exists() && targetDirectory.isDirectory()) {
            try {
                File[] children = targetDirectory.listFiles();
                for (File child : children) {
                    deleteRecursively(child);
                }
            } catch (Throwable err) {
            }
        }
        targetDirectory.delete();
    }

    /**
     * Depth-first: each directory's children are deleted before the directory itself.
     */
    private void deleteRecursively(File source) {
        if (source.isDirectory()) {
            File[] children = source.listFiles();
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        source.delete();
    }

    @Override
    protected void onDestroy() {
        if (disposables8 != null) {
            disposables8.disposeAll();
            disposables8 = null;
        }
        super.onDestroy();
    }

}
