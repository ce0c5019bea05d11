/*
 * Names the settings groups. Each constant matches one nested class of SettingConstants, for
 * example NETWORK with SettingConstants.Network and ABOUT_DEVICE with AboutDevice.
 */
package com.calmefen.api.ui.display;

/**
 * The groups of the terminal's settings screens, one per SettingConstants class.
 */
public enum SettingCategory {
    NETWORK,
    CONNECTED_DEVICES,
    APPS,
    NOTIFICATIONS,
    BATTERY,
    STORAGE,
    SOUND,
    DISPLAY,
    WALLPAPER,
    ACCESSIBILITY,
    SECURITY,
    LOCATION,
    EMERGENCY,
    ACCOUNTS,
    SYSTEM,
    ABOUT_DEVICE
}
