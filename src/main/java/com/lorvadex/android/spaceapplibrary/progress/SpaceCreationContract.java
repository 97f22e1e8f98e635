/*
 * Defines the view calls the space-creation presenter makes and the callback it uses once creation
 * is done. Presenter declares no methods itself and only carries ReadyListener.
 */
package com.lorvadex.android.spaceapplibrary.progress;

public interface SpaceCreationContract {

    interface Presenter {
        /**
         * Callback after space creation finished
         *
         */
        interface ReadyListener {
            void onReady();
        }
    }

    interface View {
        void updateProgress(int progress, int max);
        void dismiss();
        void show();
        boolean isShowing();
        void showSwitchingState();

        void showCreating();
        void showSwitchingLayout();
    }
}
