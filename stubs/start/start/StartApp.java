// The start: starts the backend stand-in, launches the manifest's launcher activity under
// Robolectric, accepts the terms and reaches the main tabs, saving each screen under
// target/screens and printing its texts. Run: see README.md.
package start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.garleto.daka0401.R;
import com.garleto.daka0401.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Driver.backend();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity loading = Robolectric.buildActivity(launcher, launch).setup().get();
        Driver.settle();
        Driver.show("1-terms", loading.getWindow().getDecorView());
        loading.findViewById(R.id.yes).performClick();
        MainActivity main = Driver.follow(MainActivity.class);
        Driver.settle();
        Dialog notice = Driver.dialog();
        if (notice != null) {
            Driver.show("2-notice", notice.getWindow().getDecorView());
            notice.cancel();
        }
        Driver.show("3-home", main.getWindow().getDecorView());
        View tab = main.findViewById(R.id.tab_mine_btn);
        tab.performClick();
        Driver.settle();
        Driver.show("4-mine", main.getWindow().getDecorView());
    }
}
