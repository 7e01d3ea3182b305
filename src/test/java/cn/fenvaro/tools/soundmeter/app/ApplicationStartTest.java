/*
 * Runs under the manifest's application class and checks that getInstance returns that same
 * object. generatedComponent must be an AppSingletonComponent and return the same instance on a
 * second call, and exactly two extra modules must be supplied.
 */
package cn.fenvaro.tools.soundmeter.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import di.AppSingletonComponent;

/** The application named in the manifest starts: its component is built once and injected. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void manifestApplicationBuildsItsComponentOnceAndHandsTheSdkBothProviders() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        assertSame(app, MyApplication.getInstance());
        Object component = app.generatedComponent();
        assertTrue(component instanceof AppSingletonComponent);
        assertSame(component, app.generatedComponent());
        assertEquals(2, app.getExtraModules().size());
    }
}
