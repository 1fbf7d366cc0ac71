package app.onetouch2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import animation.AnimationCallback;

import com.hihonor.android.talrorel.animation.ui.OneTouchSendActivity;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import state.TriggerType;

/** The UI command bus starts the one-touch send screen, which then answers for the share state. */
@RunWith(RobolectricTestRunner.class)
public class OneTouchInstanceTest {
    @Before
    public void forgetScreensOfEarlierTests() {
        // The command bus is a static singleton that outlives each test's Application.
        OneTouchInstance.getInstance().setShareResultCallback(null);
    }

    @Test
    public void touchStartsTheSendScreenOnceAndTellsTheTaskItSends() {
        Host.system();
        List<Boolean> starts = new ArrayList<>();
        AnimationCallback task = new AnimationCallback() {
            @Override
            public void onAnimationStart(boolean isSender) {
                starts.add(isSender);
            }
        };
        OneTouchInstance bus = OneTouchInstance.getInstance();

        assertEquals(1, bus.showSendActivity(Host.app(), task, TriggerType.TOUCH));
        Host.run(100);
        assertTrue(Host.top() instanceof OneTouchSendActivity);
        assertTrue(bus.isAnimationShowing());
        assertEquals(TriggerType.TOUCH, bus.getShareState());

        // While the screen shows, a second start launches nothing and only re-tells the task.
        assertEquals(0, bus.showSendActivity(Host.app(), task, TriggerType.TOUCH));
        assertEquals(Arrays.asList(true, true), starts);
    }
}
