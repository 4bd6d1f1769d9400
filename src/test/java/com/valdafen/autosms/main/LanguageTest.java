/*
 * Checks that a locale chosen in PKEY_LOCALE is used by the main screen: with "de" saved before
 * the activity is built, the title shows the German text.
 */
package com.valdafen.autosms.main;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.valdafen.autosms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

	@Test
	public void chosenLanguageShowsInTheTitle() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(RuntimeEnvironment.getApplication().getString(R.string.PKEY_LOCALE), "de").commit();
		ItemListActivity a = Robolectric.buildActivity(ItemListActivity.class).setup().get();
		assertEquals("Automatische Antwort", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
	}
}
