/*
 * Builds, once at class load, a map from each settings category to the setting strings read by
 * reflection from the static String fields of a matching nested class of SettingConstants, then
 * answers lookups against that map. The static initializer fills the map before any static method
 * here can run, and the lookups only read it. A read failure is printed rather than thrown, so a
 * category can end up holding only the values read before the failure.
 */
package com.calmefen.api.ui.display;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SettingManager {

    /**
     * Written only while the class initializes; every later call only reads it, and each stored
     * list is unmodifiable.
     */
    private static final Map<SettingCategory, List<String>> categoryToSettingsMap = new HashMap<>();

    static {
        initializeMappings();
    }

    private SettingManager() {}

    private static void initializeMappings() {
        try {
            // The put order does not matter for lookups, because HashMap iteration order is not
            // insertion order.
            categoryToSettingsMap.put(SettingCategory.NETWORK, getFieldValues(SettingConstants.Network.class));
            categoryToSettingsMap.put(SettingCategory.CONNECTED_DEVICES, getFieldValues(SettingConstants.ConnectedDevices.class));
            categoryToSettingsMap.put(SettingCategory.APPS, getFieldValues(SettingConstants.Apps.class));
            categoryToSettingsMap.put(SettingCategory.NOTIFICATIONS, getFieldValues(SettingConstants.Notifications.class));
            categoryToSettingsMap.put(SettingCategory.BATTERY, getFieldValues(SettingConstants.Battery.class));
            categoryToSettingsMap.put(SettingCategory.STORAGE, getFieldValues(SettingConstants.Storage.class));
            categoryToSettingsMap.put(SettingCategory.SOUND, getFieldValues(SettingConstants.Sound.class));
            categoryToSettingsMap.put(SettingCategory.DISPLAY, getFieldValues(SettingConstants.Display.class));
            categoryToSettingsMap.put(SettingCategory.WALLPAPER, getFieldValues(SettingConstants.Wallpaper.class));
            categoryToSettingsMap.put(SettingCategory.ACCESSIBILITY, getFieldValues(SettingConstants.Accessibility.class));
            categoryToSettingsMap.put(SettingCategory.SECURITY, getFieldValues(SettingConstants.Security.class));
            categoryToSettingsMap.put(SettingCategory.LOCATION, getFieldValues(SettingConstants.Location.class));
            categoryToSettingsMap.put(SettingCategory.EMERGENCY, getFieldValues(SettingConstants.Emergency.class));
            categoryToSettingsMap.put(SettingCategory.ACCOUNTS, getFieldValues(SettingConstants.Accounts.class));
            categoryToSettingsMap.put(SettingCategory.SYSTEM, getFieldValues(SettingConstants.System.class));
            categoryToSettingsMap.put(SettingCategory.ABOUT_DEVICE, getFieldValues(SettingConstants.AboutDevice.class));
        } catch (Exception e) {
            // Initialization carries on without rethrowing, so the class still loads with whatever
            // entries were stored.
            e.printStackTrace();
        }
    }

    // Collects the values of all static String fields declared in the given class.
    private static List<String> getFieldValues(Class<?> settingsClass) {
        List<String> settings = new ArrayList<>();
        Field[] fields = settingsClass.getDeclaredFields();
        try {
            for (Field field : fields) {
                // Instance fields are skipped because get(null) needs a static field; a static
                // field holding null adds a null entry.
                if (field.getType() == String.class && Modifier.isStatic(field.getModifiers())) {
                    settings.add((String) field.get(null));
                }
            }
        } catch (Exception e) {
            // One unreadable field ends the loop, so the list keeps only the values added before
            // it.
            e.printStackTrace();
        }
        return Collections.unmodifiableList(settings);
    }

    /**
     * Null categories are skipped, but repeats are not merged: passing NETWORK twice returns the
     * network settings twice, in argument order.
     */
    static List<String> getSubSettings(SettingCategory... categories) {
        if (categories == null || categories.length == 0) {
            return Collections.emptyList();
        }
        List<String> allSettings = new ArrayList<>();
        for (SettingCategory category : categories) {
            if (category != null) {
                allSettings.addAll(getSubSettings(category));
            }
        }
        return Collections.unmodifiableList(allSettings);
    }

    static List<String> getSubSettings(SettingCategory category) {
        // An unmapped or null category yields an empty list; otherwise the stored unmodifiable
        // list itself is returned.
        return categoryToSettingsMap.getOrDefault(category, Collections.emptyList());
    }

    static boolean isSettingInCategory(SettingCategory category, String setting) {
        List<String> settings = categoryToSettingsMap.get(category);
        return settings != null && settings.contains(setting);
    }

    static SettingCategory findCategoryForSetting(String setting) {
        // If one string is in two categories, the category returned depends on HashMap iteration
        // order.
        for (Map.Entry<SettingCategory, List<String>> entry : categoryToSettingsMap.entrySet()) {
            if (entry.getValue().contains(setting)) {
                return entry.getKey();
            }
        }
        // Null means no category's list contains the setting.
        return null;
    }
}
