/*
 * Handles three diagnostic click actions keyed by actionId: 0 logs a dump of the shared
 * ArtContext, 1 toggles layer merging against the preview window state, and 2 turns on FrameFlags.
 * The three constants below are the shared instances for ids 0, 1 and 2.
 */
package unnamed;

import android.view.View;

import app.art.ArtContext;
import app.art.LayerStack;
import app.crash.Logger;
import app.render.util.FrameFlags;

import com.dordedex.snapcam.edit.EditorPreviewWindowManager;

public final class DebugActionClickListener implements View.OnClickListener {
  public final int actionId;

  public DebugActionClickListener(int actionId) {
    this.actionId = actionId;
  }

  public static final DebugActionClickListener LOG_CONTEXT_ACTION =
      new DebugActionClickListener(0);
  public static final DebugActionClickListener TOGGLE_FLAG_ACTION =
      new DebugActionClickListener(1);
  public static final DebugActionClickListener SET_FLAG_ACTION =
      new DebugActionClickListener(2);

  @Override
  public final void onClick(View view) {
    switch (actionId) {
      case 0:
         {
          String dumpData = ArtContext.getInstance().dump();
          Logger.Companion.log(Logger.instance, "ArtContext", dumpData, false, 0, false, 28);
          return;
        }
      case 1:
         {
          LayerStack layerStack = ArtContext.getInstance().getRootComponent();
          EditorPreviewWindowManager windowManager =
              EditorPreviewWindowManager.INSTANCE;
          // Merging takes the old enabled value before the flag is flipped, so it ends up the
          // opposite of the new state. For example, enabled true gives merging true and enabled
          // false.
          layerStack.setMerging(windowManager.getEnabled());
          windowManager.setEnabled(!windowManager.getEnabled());
          return;
        }
      case 2:
         {
          // This action only sets the static flag, and nothing in this listener clears it.
          FrameFlags.enabled = true;
          return;
        }
    }
    throw null;
  }
}
