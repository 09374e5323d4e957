package com.welrotec.idgo800.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.welrotec.idgo800.internal.settings.Settings2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShuffledKeypadViewTest {

	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	Settings2 settings = Settings2.getInstance();

	void digits() {
		ArrayList<Character> keys = new ArrayList<>();
		for (char c = '0'; c <= '9'; c++) keys.add(c);
		settings.setCharacters(keys);
	}

	@Test
	public void everyKeypadHasItsOwnOrderOfAllKeysWhenShuffled() {
		digits();
		settings.selected = true;
		Set<List<Integer>> orders = new HashSet<>();
		for (int n = 0; n < 5; n++) {
			List<Integer> order = new ArrayList<>(new ShuffledKeypadView(activity, null, null).shuffleMap.values());
			assertEquals(10, new HashSet<>(order).size());
			orders.add(order);
		}
		assertTrue(orders.size() > 1);
		settings.selected = false;
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), new ArrayList<>(new ShuffledKeypadView(activity, null, null).shuffleMap.values()));
	}

	@Test
	public void layoutRefusesSettingsOutOfBounds() {
		digits();
		settings.maxDigits = 16;
		assertTrue(new ShuffledKeypadView(activity, null, null).prepareLayout(720, 600));
		settings.maxDigits = 17;
		assertFalse(new ShuffledKeypadView(activity, null, null).prepareLayout(720, 600));
		settings.maxDigits = 16;
		settings.columns = 1;
		assertFalse(new ShuffledKeypadView(activity, null, null).prepareLayout(720, 600));
		settings.rows = 4;
		settings.columns = 2;
		assertFalse(new ShuffledKeypadView(activity, null, null).prepareLayout(720, 600));
		settings.columns = 4;
		assertTrue(activity.isFinishing());
	}

	@Test
	public void hintImageSmallerThanAKeySurvivesRedraws() {
		digits();
		settings.hintImage = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		ShuffledKeypadView view = new ShuffledKeypadView(activity, null, null);
		assertTrue(view.prepareLayout(720, 600));
		view.valid = true;
		Canvas canvas = new Canvas(Bitmap.createBitmap(720, 600, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		view.draw(canvas);
		assertFalse(settings.hintImage.isRecycled());
		settings.hintImage = null;
	}
}
