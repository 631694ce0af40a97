/*
 * Loads an image or background resource into views, and queues each view and resource pair whose
 * load throws OutOfMemoryError. A caller starts retries with checkOutOfMemory or
 * sendLoadResourceDelayMessage. The handler then retries the front entry after 500 ms and chains
 * the following entries every 100 ms. The handler and the queue are the shared state between
 * loading and retrying. The static releaseResourcesInView clears drawables across a whole view
 * tree.
 */
package com.belneza.RADialer;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

public class OutOfMemoryManager {

	/**
	 * Loads that failed with OutOfMemoryError, retried front first by the handler.
	 */
	private ArrayList<ViewAndResource> mOutOfMemoryList = new ArrayList<ViewAndResource>(); 
	private Handler mOutOfMemoryHandler;
	public static final int OUT_OF_MEMORY_MSG = 1;
	public static final int OUT_OF_MEMORY_TIMER = 500;
	public static final int OUT_OF_MEMORY_FAST_TIMER = 100;

	public static final int LOAD_IMAGE_RESOURCE = 0;
	public static final int LOAD_BACKGROUND_RESOURCE = 1;
	private int mLoadResourceType;

	public OutOfMemoryManager(int type) {
		mLoadResourceType = type;
		
		// The no-argument Handler binds to the Looper of the constructing thread, so the manager
		// must be created on a thread that has one, and retries run on that thread.
		mOutOfMemoryHandler = new Handler() {
            public void handleMessage(Message msg) {
                int event = msg.what;
                switch (event) {
                
                case OUT_OF_MEMORY_MSG:
                	if (mOutOfMemoryList.size() > 0) {
                		ViewAndResource viewAndRes = mOutOfMemoryList.get(0);
                		// A failed load re-queues the entry at the end of the list
                    	loadViewResource(viewAndRes.getView(), viewAndRes.getResource());
                    	// Removing index 0 after the retry works together with the requeue. For
                    	// [A, B], a second failure on A gives [A, B, A] and then [B, A]. Entries
                    	// that keep failing cycle at 100 ms intervals until every load succeeds.
                    	mOutOfMemoryList.remove(0);
                    	if (mOutOfMemoryList.size() > 0) {
                    		mOutOfMemoryHandler.sendEmptyMessageDelayed(OUT_OF_MEMORY_MSG, OUT_OF_MEMORY_FAST_TIMER);
                    	}

                	}
                    break;
                }
            }
        };

	}
	
	/**
	 * Posts a retry only when something is queued. Each call posts its own message, and each
	 * message handles one entry before chaining the next.
	 */
	public void checkOutOfMemory() {
		if (mOutOfMemoryHandler != null) {
			if (mOutOfMemoryList.size() > 0) {
    			mOutOfMemoryHandler.sendEmptyMessageDelayed(OUT_OF_MEMORY_MSG, OUT_OF_MEMORY_TIMER);
        	}
			
		}
		
	}

	/**
	 * Posts without checking the queue, because the handler ignores a message that finds the list
	 * empty.
	 */
	public void sendLoadResourceDelayMessage() {
		if (mOutOfMemoryHandler != null) {
			mOutOfMemoryHandler.sendEmptyMessageDelayed(OUT_OF_MEMORY_MSG, OUT_OF_MEMORY_TIMER);
		}

		
	}
	
    /**
     * Returns false and queues the pair when the load runs out of memory. For LOAD_IMAGE_RESOURCE
     * the view must be an ImageView, otherwise the cast throws ClassCastException, which is not
     * caught here.
     */
    public boolean loadViewResource(View v, int res) {
    	boolean result = true;
    	
		try {
			if (mLoadResourceType == LOAD_BACKGROUND_RESOURCE) {
				v.setBackgroundResource(res);
			} else {
				((ImageView)v).setImageResource(res);
			}
		} catch (OutOfMemoryError e) {
			mOutOfMemoryList.add(new ViewAndResource(v, res));
			result = false;
		}

		return result;
	}

    private class ViewAndResource {

    	private View view;
    	private int resource;

    	public ViewAndResource(View v, int res) {
    		view = v;
    		resource = res;
    	}

    	private View getView() {
    		return view;
    	}

    	private int getResource() {
    		return resource;
    	}

    }

    /**
     * Clears backgrounds depth first, children before their parent, and drops the image of every
     * ImageView. A null view is ignored.
     */
    static public void releaseResourcesInView(View rv) {
		if (rv != null) {
    		if (rv instanceof ViewGroup) {
    			ViewGroup vg = (ViewGroup)rv;
    			int children = vg.getChildCount();
    			for (int i=0; i<children; i++) {
    				releaseResourcesInView(vg.getChildAt(i));
    			}
    		}
			rv.setBackgroundDrawable(null);
			if (rv instanceof ImageView) {
				((ImageView)rv).setImageBitmap(null);
			}
		}
	}

}
