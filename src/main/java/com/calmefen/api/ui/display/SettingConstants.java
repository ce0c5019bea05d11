/*
 * Groups platform intent action strings into one nested class per SettingCategory. Each constant
 * copies a constant from Settings, Intent, WallpaperManager or TelephonyManager, so its value is
 * whatever that platform constant holds. The classes have no state and serve only as namespaces of
 * public static final Strings. Because every static String field is read as a screen, adding any
 * such field to a nested class adds a screen to that category. A screen listed here may have no
 * activity to handle it on a given device, so code that starts these intents must allow for that.
 */
package com.calmefen.api.ui.display;

import android.app.WallpaperManager;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * The settings screens of each SettingCategory, named by the platform actions that open them.
 * SettingManager reads every static String field of each class; no screen is in two classes.
 */
public final class SettingConstants {

    /**
     * Private so the holder class itself is never instantiated.
     */
    private SettingConstants() {}

    /**
     * Wi-Fi, wireless, airplane mode, APN, roaming, network operator, data usage and VPN screens.
     */
    public static final class Network {
        public static final String WIFI_SETTINGS = Settings.ACTION_WIFI_SETTINGS;
        public static final String WIFI_IP_SETTINGS = Settings.ACTION_WIFI_IP_SETTINGS;
        public static final String WIRELESS_SETTINGS = Settings.ACTION_WIRELESS_SETTINGS;
        public static final String AIRPLANE_MODE_SETTINGS = Settings.ACTION_AIRPLANE_MODE_SETTINGS;
        public static final String APN_SETTINGS = Settings.ACTION_APN_SETTINGS;
        public static final String DATA_ROAMING_SETTINGS = Settings.ACTION_DATA_ROAMING_SETTINGS;
        public static final String NETWORK_OPERATOR_SETTINGS = Settings.ACTION_NETWORK_OPERATOR_SETTINGS;
        public static final String DATA_USAGE_SETTINGS = Settings.ACTION_DATA_USAGE_SETTINGS;
        public static final String VPN_SETTINGS = Settings.ACTION_VPN_SETTINGS;
    }

    /**
     * Bluetooth, NFC, NFC payment, NFC sharing, cast and print screens.
     */
    public static final class ConnectedDevices {
        public static final String BLUETOOTH_SETTINGS = Settings.ACTION_BLUETOOTH_SETTINGS;
        public static final String NFC_SETTINGS = Settings.ACTION_NFC_SETTINGS;
        public static final String NFC_PAYMENT_SETTINGS = Settings.ACTION_NFC_PAYMENT_SETTINGS;
        public static final String NFCSHARING_SETTINGS = Settings.ACTION_NFCSHARING_SETTINGS;
        public static final String CAST_SETTINGS = Settings.ACTION_CAST_SETTINGS;
        public static final String PRINT_SETTINGS = Settings.ACTION_PRINT_SETTINGS;
    }

    /**
     * App lists and app management, default and home app choice, plus the special-access screens
     * for unknown sources, overlays, writing system settings and usage access.
     */
    public static final class Apps {
        public static final String APPLICATION_SETTINGS = Settings.ACTION_APPLICATION_SETTINGS;
        public static final String MANAGE_APPLICATIONS_SETTINGS = Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS;
        public static final String MANAGE_ALL_APPLICATIONS_SETTINGS = Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS;
        public static final String MANAGE_DEFAULT_APPS_SETTINGS = Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS;
        public static final String HOME_SETTINGS = Settings.ACTION_HOME_SETTINGS;
        public static final String MANAGE_UNKNOWN_APP_SOURCES = Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES;
        public static final String MANAGE_OVERLAY_PERMISSION = Settings.ACTION_MANAGE_OVERLAY_PERMISSION;
        public static final String MANAGE_WRITE_SETTINGS = Settings.ACTION_MANAGE_WRITE_SETTINGS;
        public static final String USAGE_ACCESS_SETTINGS = Settings.ACTION_USAGE_ACCESS_SETTINGS;
    }

    /**
     * Notification screens: all apps' notification settings, notification listener access,
     * do-not-disturb policy access and the notification assistant.
     */
    public static final class Notifications {
        public static final String ALL_APPS_NOTIFICATION_SETTINGS = Settings.ACTION_ALL_APPS_NOTIFICATION_SETTINGS;
        public static final String NOTIFICATION_LISTENER_SETTINGS = Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS;
        public static final String NOTIFICATION_POLICY_ACCESS_SETTINGS = Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS;
        public static final String NOTIFICATION_ASSISTANT_SETTINGS = Settings.ACTION_NOTIFICATION_ASSISTANT_SETTINGS;
    }

    /**
     * Battery saver and the list of apps exempt from battery optimisation.
     */
    public static final class Battery {
        public static final String BATTERY_SAVER_SETTINGS = Settings.ACTION_BATTERY_SAVER_SETTINGS;
        public static final String IGNORE_BATTERY_OPTIMIZATION_SETTINGS = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS;
    }

    /**
     * Internal storage, memory card, and the all-files-access permission screen.
     */
    public static final class Storage {
        public static final String INTERNAL_STORAGE_SETTINGS = Settings.ACTION_INTERNAL_STORAGE_SETTINGS;
        public static final String MEMORY_CARD_SETTINGS = Settings.ACTION_MEMORY_CARD_SETTINGS;
        public static final String MANAGE_ALL_FILES_ACCESS_PERMISSION = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION;
    }

    /**
     * The one sound settings screen.
     */
    public static final class Sound {
        public static final String SOUND_SETTINGS = Settings.ACTION_SOUND_SETTINGS;
    }

    /**
     * Display, night light and screen saver screens.
     */
    public static final class Display {
        public static final String DISPLAY_SETTINGS = Settings.ACTION_DISPLAY_SETTINGS;
        public static final String NIGHT_DISPLAY_SETTINGS = Settings.ACTION_NIGHT_DISPLAY_SETTINGS;
        public static final String DREAM_SETTINGS = Settings.ACTION_DREAM_SETTINGS;
    }

    /**
     * Taken from Intent and WallpaperManager rather than from Settings, unlike most other groups.
     */
    public static final class Wallpaper {
        public static final String SET_WALLPAPER = Intent.ACTION_SET_WALLPAPER;
        public static final String LIVE_WALLPAPER_CHOOSER = WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER;
    }

    /**
     * Accessibility and caption settings.
     */
    public static final class Accessibility {
        public static final String ACCESSIBILITY_SETTINGS = Settings.ACTION_ACCESSIBILITY_SETTINGS;
        public static final String CAPTIONING_SETTINGS = Settings.ACTION_CAPTIONING_SETTINGS;
    }

    /**
     * Security, privacy, and biometric enrolment screens.
     */
    public static final class Security {
        public static final String SECURITY_SETTINGS = Settings.ACTION_SECURITY_SETTINGS;
        public static final String PRIVACY_SETTINGS = Settings.ACTION_PRIVACY_SETTINGS;
        public static final String BIOMETRIC_ENROLL = Settings.ACTION_BIOMETRIC_ENROLL;
    }

    /**
     * The location source settings screen.
     */
    public static final class Location {
        public static final String LOCATION_SOURCE_SETTINGS = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
    }

    /**
     * The only action here that comes from TelephonyManager.
     */
    public static final class Emergency {
        public static final String EMERGENCY_ASSISTANCE = TelephonyManager.ACTION_EMERGENCY_ASSISTANCE;
    }

    /**
     * Account sync settings and the add-account flow.
     */
    public static final class Accounts {
        public static final String SYNC_SETTINGS = Settings.ACTION_SYNC_SETTINGS;
        public static final String ADD_ACCOUNT = Settings.ACTION_ADD_ACCOUNT;
    }

    /**
     * Named System, so inside SettingConstants an unqualified System means this class and
     * java.lang.System has to be written in full. It holds date, locale, input method, user
     * dictionary, voice input and developer options screens.
     */
    public static final class System {
        public static final String DATE_SETTINGS = Settings.ACTION_DATE_SETTINGS;
        public static final String LOCALE_SETTINGS = Settings.ACTION_LOCALE_SETTINGS;
        public static final String INPUT_METHOD_SETTINGS = Settings.ACTION_INPUT_METHOD_SETTINGS;
        public static final String INPUT_METHOD_SUBTYPE_SETTINGS = Settings.ACTION_INPUT_METHOD_SUBTYPE_SETTINGS;
        public static final String USER_DICTIONARY_SETTINGS = Settings.ACTION_USER_DICTIONARY_SETTINGS;
        public static final String VOICE_INPUT_SETTINGS = Settings.ACTION_VOICE_INPUT_SETTINGS;
        public static final String APPLICATION_DEVELOPMENT_SETTINGS = Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS;
    }

    /**
     * AboutDevice pairs with ABOUT_DEVICE, following the same camel-case to upper-case mapping as
     * ConnectedDevices and CONNECTED_DEVICES.
     */
    public static final class AboutDevice {
        public static final String DEVICE_INFO_SETTINGS = Settings.ACTION_DEVICE_INFO_SETTINGS;
        public static final String SHOW_REGULATORY_INFO = Settings.ACTION_SHOW_REGULATORY_INFO;
    }
}
