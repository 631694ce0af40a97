/*
 * Stores a video resolution without regard to orientation: the constructor keeps the larger side
 * as width and the smaller as height, so 720x1280 and 1280x720 give the same values. parse turns
 * text like "1280x720" into an instance and falls back to 0x0, which isEmpty detects.
 */
package com.belneza.RADialer;

public class VideoResolution {
    private int width;
    private int height;

    static VideoResolution parse(String value) {
        VideoResolution resolution;
        if (value != null && value.contains("x")) {
            String[] values = value.split("x");
            // Text with an 'x' but bad parts throws: "1280x" leaves one element after split, and
            // "axb" fails in parseInt; inside VideoIndexXmlParser either case makes parse return
            // null.
            int x = Integer.parseInt(values[0]);
            int y = Integer.parseInt(values[1]);
            resolution = new VideoResolution(x, y);
        }
        else {
            resolution = new VideoResolution(0, 0);
        }
        return resolution;
    }
    
    public VideoResolution(int x, int y) {
        this.width = Math.max(x, y);
        this.height = Math.min(x, y);
    }

    @Override
    public String toString() {
      StringBuilder result = new StringBuilder(this.getClass().getName());
      result.append("[width=");
      result.append(width);
      result.append(", height=");
      result.append(height);
      result.append("]");
      return result.toString();
    }

    public boolean isEmpty() {
        return (width == 0) && (height == 0);
    }

    /**
     * Compares side by side; for 1280x720 against 1024x768 it is false because 720 < 768, while
     * isLargerThan, which compares areas, is true because 921600 > 786432.
     */
    public boolean canContain(VideoResolution rhs) {
        return width >= rhs.width && height >= rhs.height;
    }
    
    public boolean isLargerThan(VideoResolution rhs) {
        return width * height > rhs.width * rhs.height;
    }
}
