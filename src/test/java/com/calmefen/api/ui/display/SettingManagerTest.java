/*
 * Tests SettingManager's static map between SettingCategory values and the platform's settings
 * action strings. getSubSettings returns a category's screens, and with several categories it
 * joins their lists in argument order, skipping nulls; with no argument it returns an empty list.
 * isSettingInCategory and findCategoryForSetting answer the reverse question, and an unknown
 * action gives null. The second test walks every category, so a category added without screens
 * fails here.
 */
package com.calmefen.api.ui.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingManagerTest {

    @Test
    public void findsTheSettingsOfCategoriesAndTheCategoryOfASetting() {
        List<String> sound = SettingManager.getSubSettings(SettingCategory.SOUND);
        assertEquals(List.of(Settings.ACTION_SOUND_SETTINGS), sound);
        List<String> soundAndLocation = new ArrayList<>(sound);
        soundAndLocation.add(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The sound screens come first and the location screens after them, following the order of
        // the arguments.
        assertEquals(soundAndLocation, SettingManager.getSubSettings(SettingCategory.SOUND, SettingCategory.LOCATION));

        assertTrue(SettingManager.isSettingInCategory(SettingCategory.NETWORK, Settings.ACTION_WIFI_SETTINGS));
        assertFalse(SettingManager.isSettingInCategory(SettingCategory.SOUND, Settings.ACTION_WIFI_SETTINGS));
        assertEquals(SettingCategory.CONNECTED_DEVICES, SettingManager.findCategoryForSetting(Settings.ACTION_BLUETOOTH_SETTINGS));
        assertNull(SettingManager.findCategoryForSetting("android.settings.NO_SUCH_SCREEN"));
    }

    @Test
    public void everyCategoryHasScreensAndEachScreenOneCategory() {
        for (SettingCategory category : SettingCategory.values()) {
            // The category's name is the failure message, so the report shows which category has
            // no screens.
            assertFalse(category.name(), SettingManager.getSubSettings(category).isEmpty());
            for (String setting : SettingManager.getSubSettings(category)) {
                // Every screen must lead back to the category that lists it. A screen listed under
                // two categories would fail this for one of them.
                assertEquals(setting, category, SettingManager.findCategoryForSetting(setting));
            }
        }
    }

    @Test
    public void noCategoryGivesNoSettingsAndNullCategoriesAreSkipped() {
        assertTrue(SettingManager.getSubSettings().isEmpty());
        // Nulls anywhere among the arguments are skipped and do not become entries.
        assertEquals(List.of(Settings.ACTION_SOUND_SETTINGS),
                SettingManager.getSubSettings(null, SettingCategory.SOUND, null));
    }
}
