package de.elvivio.uicomponents.loading;

import de.elvivio.uicomponents.loading.state.behaviour.StateBehaviour;

/**
 * Shows one of the states loading, success and error through the behaviour set for it.
 */
public interface LoadingComponent {

    void setLoadingBehaviour(StateBehaviour behaviour);

    void setSuccessBehaviour(StateBehaviour behaviour);

    void setErrorBehaviour(StateBehaviour behaviour);

    void showLoading();

    void showSuccess();

    /**
     * The message is optional (null or empty for none).
     */
    void showError(String message);

    default void showError() {
        showError(null);
    }
}
