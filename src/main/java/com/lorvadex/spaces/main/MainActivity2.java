package com.lorvadex.spaces.main;

/**
 * What the main screen's tab fragments ask of their host, the MainActivity.
 */
public interface MainActivity2 {
    /** Creates a new space. */
    void startSpaceCreation();

    /** Tells the user that a space cannot be added here. */
    void showErrorScreen();
}
