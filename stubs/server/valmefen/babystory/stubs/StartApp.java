package valmefen.babystory.stubs;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.valmefen.android.minjiangushi.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import valmefen.babystory.activity.MainTabs;
import valmefen.babystory.activity.StoryApplication;
import valmefen.babystory.activity.TabCategory;
import valmefen.babystory.activity.Welcome;
import valmefen.babystory.entity.CategoryEntity;

/**
 * Starts the app here: the stand-in story server, the server setting pointed at it, and Welcome
 * under Robolectric (the app's host on this machine); then prints what the category tab shows.
 * Run by name only (README): mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		StoryServer server = new StoryServer(Integer.getInteger("port", 0)).start();
		StoryApplication app = (StoryApplication) RuntimeEnvironment.getApplication();
		app.setMediaServerHost(server.getHost());
		System.out.println("Story server on " + server.getHost());

		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent main = Shadows.shadowOf(welcome).getNextStartedActivity();
		MainTabs tabs = Robolectric.buildActivity(MainTabs.class, main).setup().get();
		tabs.switchTab(R.id.radio_category);
		System.out.println("Tab: " + tabs.getTabHost().getCurrentTabTag());

		ActivityController<TabCategory> controller = Robolectric.buildActivity(TabCategory.class);
		Shadows.shadowOf(controller.get()).setParent(tabs);
		GridView grid = (GridView) controller.setup().get().findViewById(R.id.gridView1);
		for (int i = 0; i < 500 && (grid.getAdapter() == null || grid.getAdapter().getCount() == 0); i++) {
			Thread.sleep(20);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		Application context = RuntimeEnvironment.getApplication();
		System.out.println(context.getString(R.string.tab_category_title) + ":");
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			CategoryEntity c = (CategoryEntity) grid.getAdapter().getItem(i);
			System.out.println("  " + c.title + (c.hasChild ? " (+)" : ""));
		}
		server.stop();
	}
}
