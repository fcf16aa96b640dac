package com.ixlalor.camera.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.camera2.CaptureRequest;
import com.ixlalor.base.component.ComponentOwner;
import com.ixlalor.camera.next.hardware.Camera;
import com.ixlalor.camera.next.hardware.FilterCamera;
import com.ixlalor.camera.next.hardware.NightSuggestionCamera;
import com.ixlalor.camera.next.hardware.SuggestionCamera;
import com.ixlalor.camera.ui.FilterPanel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/**
 * Filters on the vendor's phone ({@link VendorPhone}): the filter icon opens the filter panel with the
 * filters of the OP core's filter camera, a swipe on the viewfinder picks the next one, which the
 * camera writes into its requests (the vendor's filter keys) and hands to the picture processing.
 */
public class FilterPanelStartTest extends VendorPhoneStart {

    /** Prefix of the vendor's capture request keys on the phone's platform. */
    static final String REQUEST_KEY = "com.ixlalor.camera2.metadata.";

    /**
     * The filter icon opens the panel with the camera's filters; a swipe picks a filter, which the
     * preview request carries (filter enabled, its type) and the picture's processing applies.
     */
    @Test
    public void filterPanelListsFiltersAndPickSetsFilterInRequests() {
        CameraStart start = new CameraStart(System.out);
        Activity activity = start.launch(3000);
        FilterPanel panel = ((ComponentOwner) activity).findComponents(FilterPanel.class)[0];
        start.perform("tap:filter_icon");
        start.perform("wait:1000");
        assertEquals(FilterPanel.State.EXPANDED, panel.get(FilterPanel.Companion.getPROP_STATE()));
        List<String> names = new ArrayList<>();
        for (FilterPanel.Item item : panel.getFilterItems())
            names.add(item.get(FilterPanel.Item.Companion.getPROP_NAME()));
        assertTrue("filters " + names, names.size() > 10 && names.contains("Mono") && names.contains("Pop"));
        assertEquals("Empty", panel.get(FilterPanel.Companion.getPROP_SELECTED_ITEM()).getTag());

        start.perform("swipe:left");
        start.perform("wait:1000");
        Object picked = panel.get(FilterPanel.Companion.getPROP_SELECTED_ITEM()).getTag();
        assertNotEquals("Empty", picked);
        FilterCamera filterCamera = ((Camera) CameraStart.camera(activity)).asInterface(FilterCamera.class);
        assertEquals(picked, filterCamera.get(FilterCamera.Companion.getPROP_FILTER()).getId());
        CaptureRequest preview = HostCaptureSession.lastPreviewRequest();
        assertEquals(Integer.valueOf(1), preview.get(new CaptureRequest.Key<>(REQUEST_KEY + "EnableFilter", Integer.class)));
        assertTrue("filter type", preview.get(new CaptureRequest.Key<>(REQUEST_KEY + "FilterType", Integer.class)) > 0);

        // a pick dragged on the strip is confirmed and saved: the back camera has it again after the
        // front camera (the switch closes the panel; the icon opens it again for the shutter)
        start.perform("swipe:left:filter_item_filmstrip");
        start.perform("wait:1500");
        Object dragged = panel.get(FilterPanel.Companion.getPROP_SELECTED_ITEM()).getTag();
        assertNotEquals(picked, dragged);
        // the swipe, begun on the picked filter's item, moves the strip one filter on from it
        List<Object> tags = new ArrayList<>();
        for (FilterPanel.Item item : panel.getFilterItems())
            tags.add(item.getTag());
        assertEquals(tags.get(tags.indexOf(picked) + 1), dragged);
        Integer draggedType = HostCaptureSession.lastPreviewRequest().get(new CaptureRequest.Key<>(REQUEST_KEY + "FilterType", Integer.class));
        Object nightSuggestion = ((Camera) CameraStart.camera(activity)).asInterface(NightSuggestionCamera.class);
        int suggestionCallbacks = suggestedCallbacks(nightSuggestion);
        start.perform("tap:camera_switcher_button");
        start.perform("wait:2500");
        start.perform("tap:camera_switcher_button");
        start.perform("wait:2500");
        // the smart hint's callbacks on the back camera's suggestion cameras are those of the last visit
        assertEquals("suggestion callbacks", suggestionCallbacks, suggestedCallbacks(nightSuggestion));
        assertEquals(dragged, panel.get(FilterPanel.Companion.getPROP_SELECTED_ITEM()).getTag());
        filterCamera = ((Camera) CameraStart.camera(activity)).asInterface(FilterCamera.class);
        assertEquals(dragged, filterCamera.get(FilterCamera.Companion.getPROP_FILTER()).getId());
        preview = HostCaptureSession.lastPreviewRequest();
        assertEquals(Integer.valueOf(1), preview.get(new CaptureRequest.Key<>(REQUEST_KEY + "EnableFilter", Integer.class)));
        assertEquals(draggedType, preview.get(new CaptureRequest.Key<>(REQUEST_KEY + "FilterType", Integer.class)));
        start.perform("tap:filter_icon");
        start.perform("wait:1000");

        start.perform("tap:capture_bar_primary_button");
        start.perform("wait:3000");
        start.settleUntil(() -> start.getMediaSaved().size() >= 2, 10000); // the picture, then the service's
        assertTrue("calls " + VendorPhone.pictureProcessing().getCalls(), VendorPhone.pictureProcessing().getCalls().stream()
                .anyMatch(c -> c.matches("createProcessing\\(Camera2/0-Picture-.*\\) \\[.*Filter.*\\]")));
        assertEquals("media saved", 2, start.getMediaSaved().size());

        // in Video the filter camera filters the preview frames through GL (its renderer) and the video
        // through the camcorder's GL output; Video's strip starts on its first filter (None), so two
        // swipes pick the second filter after it
        start.perform("tap:filter_icon");
        start.perform("wait:1000");
        start.perform("tap:capture_mode_indicator_video");
        start.perform("wait:3000");
        start.perform("tap:filter_icon");
        start.perform("wait:1500");
        // the strip's middle shows its current filter, None: a tap there picks it, and a swipe the next
        start.perform("tap:filter_item_filmstrip");
        start.perform("wait:500");
        start.perform("swipe:left");
        start.perform("wait:1500");
        assertEquals("Pop", filterCamera.get(FilterCamera.Companion.getPROP_FILTER()).getId());
        start.perform("swipe:left");
        start.perform("wait:3000");
        assertEquals("Vintage", filterCamera.get(FilterCamera.Companion.getPROP_FILTER()).getId());
        Map<?, Integer> frames = ReflectionHelpers.getField(CameraStart.camera(activity), "glPreviewFilterFrameCounts");
        int filtered = 0;
        for (Map.Entry<?, Integer> e : frames.entrySet()) {
            if (e.getKey() == filterCamera)
                filtered = e.getValue();
        }
        assertTrue("preview frames filtered by the filter camera: " + frames, filtered > 0);
        start.perform("tap:capture_bar_primary_button");
        start.perform("wait:3000");
        start.perform("tap:capture_bar_primary_button");
        start.perform("wait:3000");
        List<String> media = start.getMediaSaved();
        assertTrue("video saved " + media, media.size() == 3 && media.get(2).endsWith(".mp4"));
        assertEquals("failures raised by the app", 0, start.getFailures().size());
    }

    /** Callbacks on the suggested state of a suggestion camera. */
    private static int suggestedCallbacks(Object suggestionCamera) {
        Map<?, List<?>> callbacks = ReflectionHelpers.getField(ReflectionHelpers.getField(suggestionCamera, "m_BaseObjectAdapter"), "propertyCallbacks");
        List<?> list = callbacks.get(SuggestionCamera.Companion.getPROP_IS_SUGGESTED());
        return list == null ? 0 : list.size();
    }
}
