package de.elvivio.uicomponents.loading.state.behaviour;

/**
 * How a state of a loading component shows itself while it is (or isn't) the current one.
 */
public interface StateBehaviour {

    void setActive(boolean active);
}
