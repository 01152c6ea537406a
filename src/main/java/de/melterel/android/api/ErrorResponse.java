/*
 * Error body model for failed API calls, plus static helpers that turn a caught exception into
 * text for the user. Each helper asks JsonApiError for a message parsed into this class from the
 * throwable. hasErrorMessage only tests that result for null. getErrorMessage passes it to
 * Defaulter.get together with the localized generic error string, and showErrorDialog shows the
 * resulting text in an alert with one OK button.
 */
package de.melterel.android.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.elvivio.http.ApiErrorResponse;
import de.elvivio.http.JsonApiError;
import de.elvivio.model.Defaulter;
import de.melterel.android.R;

import java.io.Serializable;

public class ErrorResponse implements ApiErrorResponse, Serializable {

    private int status;

    private String message;

    public int getStatus() {
        return status;
    }

    @Override
    public String getErrorMessage() {
        // The raw message field goes through Defaulter.get rather than being returned directly.
        return Defaulter.get(message);
    }

    public static void showErrorDialog(Context context, Throwable caught) {
        String message = getErrorMessage(context, caught);
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancelling closes the dialog; the result is only shown and nothing else happens.
                dialogInterface.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * @return whether an error message can be resolved from the exception
     */
    public static boolean hasErrorMessage(Throwable caught) {
        return JsonApiError.getMessage(caught, ErrorResponse.class) != null;
    }

    /**
     * @param caught exception of the failed call
     * @return message to show
     */
    public static String getErrorMessage(Context context, Throwable caught) {
        return Defaulter.get(JsonApiError.getMessage(caught, ErrorResponse.class), context.getString(R.string.generic_error_message));
    }
}
