package jp.co.BriviRia.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ATopTest {

	@Test
	public void launcherOpensTopScreen() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("jp.co.BriviRia.android.app.quick");
		assertEquals(ATop.class.getName(), launch.getComponent().getClassName());
		ATop top = Robolectric.buildActivity(ATop.class, launch).setup().get();
		assertTrue(top.getApplication() instanceof AnalyticsSampleApp);
		assertTrue(top.findViewById(R.id.top_img_tocamera).isShown());
	}
}
