package audiopicker;

import static org.junit.Assert.assertEquals;

import androidx.lifecycle.LifecycleRegistry;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import media.AudioItem;

/** Sending picked tracks when the picker's chat is known nowhere on the device. */
@RunWith(RobolectricTestRunner.class)
public class AudioPickerPresenterTest {

    /** Neither memory nor the store holds the chat: the tracks go back without asking whom to. */
    @Test
    public void unknownChatHandsTheTracksBack() {
        List<String> calls = new ArrayList<>();
        LifecycleRegistry[] lifecycle = new LifecycleRegistry[1];
        AudioPickerView view = (AudioPickerView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AudioPickerView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getLifecycle")) {
                        return lifecycle[0];
                    }
                    calls.add(method.getName());
                    return method.getReturnType() == boolean.class ? false : null;
                });
        lifecycle[0] = LifecycleRegistry.createUnsafe(view);
        AudioPickerPresenter<AudioPickerView> presenter = new AudioPickerPresenter<>(view, 987654321L, 0);
        calls.clear();
        presenter.sendSelected(Set.of(new AudioItem()));
        assertEquals(List.of("showAudioList"), calls);
    }
}
