// Stand-in for the view of the Vidyo video SDK, which no registry serves. The SDK draws video
// through native code, so here it is a plain View that renders nothing and never calls back.
package com.vidyo.LmiDeviceManager;

import android.content.Context;
import android.view.View;

public class LmiDeviceManagerView extends View {

    /** What the SDK reports to the view's owner. */
    public interface Callback {
        void LmiDeviceManagerViewRender();

        void LmiDeviceManagerViewResize(int width, int height);

        void LmiDeviceManagerViewRenderRelease();

        void LmiDeviceManagerViewTouchEvent(int id, int type, int x, int y);

        void LmiDeviceManagerViewOnCLick();
    }

    /** The callback and the flag are accepted and not used, since nothing is ever rendered. */
    public LmiDeviceManagerView(Context context, Callback callback, boolean flag) {
        super(context);
    }
}
