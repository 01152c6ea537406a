package de.elvivio.app;

import android.content.Intent;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;

import de.elvivio.http.HttpTask;

import java.util.ArrayList;
import java.util.List;

/** A fragment that is an ActivityStarter and takes back presses and onPostResume from AppBaseActivity. */
public class BaseFragment extends Fragment implements ActivityStarter {

    private final StarterCallbacks callbacks = new StarterCallbacks();
    private final List<HttpTask> tasks = new ArrayList<>();

    /** @return true when the back press was consumed */
    public boolean onBackPressed() {
        return false;
    }

    public void onPostResume() {
    }

    /** The view with the id in this fragment's view, or null. */
    public <T extends View> T findViewById(@IdRes int id) {
        View view = getView();
        return view == null ? null : view.findViewById(id);
    }

    /** The task's handler is not called once this fragment's view is destroyed. */
    public void observeTask(HttpTask task) {
        tasks.add(task);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        for (HttpTask task : tasks) {
            task.cancel();
        }
        tasks.clear();
    }

    @Override
    public void startActivityForResultWithCallback(OnActivityResultCallback callback, Intent intent, int requestCode) {
        callbacks.putResult(requestCode, callback);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbacks.dispatchResult(requestCode, resultCode, data);
    }

    @Override
    public void requestPermissionsWithCallback(String[] permissions, int requestCode, OnPermissionsResultCallback callback) {
        callbacks.putPermissions(requestCode, callback);
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        callbacks.dispatchPermissions(requestCode, grantResults);
    }
}
