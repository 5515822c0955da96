/*
 * Inflates layouts with no server or activity. It checks that the views the screens look up by
 * R.id exist, that the category item's icon is an AutoImageView, that strings resolve (including
 * the limit message formatted with 5), and that the title labels have text.
 */
package valmefen.babystory.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valmefen.android.minjiangushi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
	@Test
	public void layoutsInflateWithTheIdsOfRJava() {
		LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
		View playing = inflater.inflate(R.layout.tabplaying, null);
		for (int id : new int[] { R.id.btnBack, R.id.labTitle, R.id.btnBird, R.id.listView1, R.id.labPlayedTime,
				R.id.labDurable, R.id.SeekBar01, R.id.btnSleep, R.id.btnPrev, R.id.btnPlayAndPause, R.id.proWaitBuffer,
				R.id.btnNext })
			assertNotNull(playing.findViewById(id));
		View category = inflater.inflate(R.layout.item_category, null);
		assertTrue(category.findViewById(R.id.imgIcon) instanceof AutoImageView);
		assertEquals("确定", RuntimeEnvironment.getApplication().getString(R.string.btn_ok));
		assertEquals("每天最多下载5个故事，请明天再来。",
				RuntimeEnvironment.getApplication().getString(R.string.alert_download_restricted, 5));
		assertTrue(((TextView) playing.findViewById(R.id.btnNext)).getText().length() > 0);
		for (int layout : new int[] { R.layout.tabfavorite, R.layout.tabsetting, R.layout.apps_union })
			assertTrue(((TextView) inflater.inflate(layout, null).findViewById(R.id.labTitle)).getText().length() > 0);
		// The manifest must allow cleartext traffic, because every server URL in these tests is
		// plain http.
		assertTrue((RuntimeEnvironment.getApplication().getApplicationInfo().flags
				& ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) != 0);
	}
}
