/*
 * Abstract full-screen dialog that shows a title and message supplied by subclasses through
 * getTitle and getMessage, filled in during onViewCreated. Its button tries to open the device's
 * email app. Each display also records a screen view under the login tracking id.
 */
package de.melterel.android.app.profile;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.melterel.android.R;
import de.melterel.android.app.components.ModalFullScreenDialogFragment;
import de.melterel.android.tracking.FirebaseTracking;

public abstract class ToInboxFragment extends ModalFullScreenDialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_to_inbox, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final TextView text_title = view.findViewById(R.id.text_title);
        final TextView text_message = view.findViewById(R.id.text_message);
        // Every subclass records the same screen name as the login flow.
        FirebaseTracking.getInstance().trackScreen(getActivity(), R.string.tracking_screen_login);

        text_title.setText(getTitle());
        text_message.setText(getMessage());

        view.findViewById(R.id.button_to_inbox).setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedButton) {
                // ACTION_MAIN with CATEGORY_APP_EMAIL asks for the email app's entry screen, and
                // NEW_TASK starts it in its own task; if no activity can handle it, the exception
                // is logged and the dialog stays open.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_APP_EMAIL);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getActivity().startActivity(intent);
                }
                catch (Exception e) {
                    Log.e("ToInboxFragment onclick", e.getMessage());
                }
            }
        });


    }

    @Override
    public int getTheme() {
        return R.style.Dialog_Theme_Fullscreen;
    }

    protected abstract String getTitle();
    protected abstract String getMessage();
}
