/*
 * The host's start for this app (not a test): launches MainActivity in Robolectric with a
 * stand-in level in range and prints what the main screen shows.
 * Run: mvn -q test -Dtest=AppHost
 */
package com.brarelix.machinistlevelsync;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
	@Test
	public void start() {
		StandInLevel.host();
		new StandInLevel("Level 1300", "00:11:22:33:44:55");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("== " + main.getSupportActionBar().getTitle());
		print(main.findViewById(android.R.id.content));
	}

	private static void print(View view) {
		if (view instanceof TextView) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
