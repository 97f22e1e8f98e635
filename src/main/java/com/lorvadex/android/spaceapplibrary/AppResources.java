/*
 * Groups the library's resource ids into four nested holders by kind: styles, layouts, view ids
 * and strings. Each holder, like the outer class, has a private constructor and only static
 * fields. They are read only through qualified names such as AppResources.Layout.dialog_default.
 */
package com.lorvadex.android.spaceapplibrary;

/**
 * Resource ids used by the library's dialogs. Each field aliases the generated R of this package,
 * so the dialogs do not depend on the app's R class.
 */
public final class AppResources {

    private AppResources() {
    }

    /**
     * Dialog themes.
     */
    public static final class Styles {
        public static final int DefaultDialog = R.style.DefaultDialog;
        public static final int XiaomiDialog = R.style.XiaomiDialog;

        private Styles() {
        }
    }

    /**
     * Layouts of the dialogs.
     */
    public static final class Layout {
        /**
         * A layout added to the module needs its own alias here before code can reach it through
         * this class.
         */
        public static final int dialog_default = R.layout.dialog_default;
        public static final int dialog_xiaomi = R.layout.dialog_xiaomi;
        public static final int dialog_xiaomi_update = R.layout.dialog_xiaomi_update;
        public static final int space_progress_dialog = R.layout.space_progress_dialog;

        private Layout() {
        }
    }

    /**
     * View ids inside those layouts.
     */
    public static final class Id {
        /**
         * The ids are kept in alphabetical order of their names, ignoring case; a new id goes in
         * its sorted place.
         */
        public static final int buttonDivider = R.id.buttonDivider;
        public static final int cancelButton = R.id.cancelButton;
        public static final int centralView = R.id.centralView;
        public static final int continueButton = R.id.continueButton;
        public static final int creation = R.id.creation;
        public static final int imageView = R.id.imageView;
        public static final int message = R.id.message;
        public static final int mobile_warning_text = R.id.mobile_warning_text;
        public static final int percent_text = R.id.percent_text;
        public static final int progressBar = R.id.progressBar;
        public static final int switchspacetext = R.id.switchspacetext;
        public static final int title = R.id.title;

        private Id() {
        }
    }

    /**
     * Texts of the error and progress dialogs.
     */
    public static final class Strings {
        /**
         * Sorted by name as in Id, which puts the button_ texts first and keeps each error's parts
         * side by side.
         */
        public static final int button_close = R.string.button_close;
        public static final int button_enable = R.string.button_enable;
        public static final int button_later = R.string.button_later;
        public static final int button_switch_now = R.string.button_switch_now;
        /**
         * Most error texts come in sets that share a stem and differ in the suffixes _title,
         * _message and _continue. For example, install_app_in_owner has all three, while
         * space_not_ready has only a title and a message.
         */
        public static final int dialog_message_space_creation_disabled = R.string.dialog_message_space_creation_disabled;
        public static final int dialog_title_space_creation_disabled = R.string.dialog_title_space_creation_disabled;
        public static final int dialog_title_too_many_spaces_creating = R.string.dialog_title_too_many_spaces_creating;
        public static final int error_install_app_in_owner_continue = R.string.error_install_app_in_owner_continue;
        public static final int error_install_app_in_owner_message = R.string.error_install_app_in_owner_message;
        public static final int error_install_app_in_owner_title = R.string.error_install_app_in_owner_title;
        public static final int error_no_internet_continue = R.string.error_no_internet_continue;
        public static final int error_no_internet_message = R.string.error_no_internet_message;
        public static final int error_no_internet_title = R.string.error_no_internet_title;
        public static final int error_no_spaces_continue = R.string.error_no_spaces_continue;
        public static final int error_no_spaces_message = R.string.error_no_spaces_message;
        public static final int error_no_spaces_title = R.string.error_no_spaces_title;
        public static final int error_space_not_ready_message = R.string.error_space_not_ready_message;
        public static final int error_space_not_ready_title = R.string.error_space_not_ready_title;
        public static final int error_spaces_limit_continue = R.string.error_spaces_limit_continue;
        public static final int error_spaces_limit_message = R.string.error_spaces_limit_message;
        public static final int error_spaces_limit_title = R.string.error_spaces_limit_title;
        /**
         * Neither of these two messages has an error_ title. The title for the too-many-creating
         * case is dialog_title_too_many_spaces_creating above, under a different prefix.
         */
        public static final int error_spaces_not_enabled_message = R.string.error_spaces_not_enabled_message;
        public static final int error_too_many_spaces_creating_message = R.string.error_too_many_spaces_creating_message;
        public static final int error_user_not_a_space_message = R.string.error_user_not_a_space_message;
        public static final int error_user_not_a_space_title = R.string.error_user_not_a_space_title;
        public static final int error_wrong_space_message = R.string.error_wrong_space_message;
        public static final int error_wrong_space_title = R.string.error_wrong_space_title;
        /**
         * The second variants cover four stems: install_app_in_owner with all three parts,
         * no_spaces with a message and a continue text, and user_not_a_space and wrong_space with
         * a message only.
         */
        public static final int error_xiaomi_install_app_in_owner_continue = R.string.error_xiaomi_install_app_in_owner_continue;
        public static final int error_xiaomi_install_app_in_owner_message = R.string.error_xiaomi_install_app_in_owner_message;
        public static final int error_xiaomi_install_app_in_owner_title = R.string.error_xiaomi_install_app_in_owner_title;
        public static final int error_xiaomi_no_spaces_continue = R.string.error_xiaomi_no_spaces_continue;
        public static final int error_xiaomi_no_spaces_message = R.string.error_xiaomi_no_spaces_message;
        public static final int error_xiaomi_user_not_a_space_message = R.string.error_xiaomi_user_not_a_space_message;
        public static final int error_xiaomi_wrong_space_message = R.string.error_xiaomi_wrong_space_message;
        public static final int website_secure_spaces = R.string.website_secure_spaces;

        private Strings() {
        }
    }
}
