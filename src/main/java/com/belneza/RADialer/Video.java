/*
 * Holds one entry of a video index: a title, a link, a resolution, a help-screen name and a
 * minimum and maximum app version. Resolution and versions arrive as strings and are parsed in the
 * six-argument constructor and in their setters, while the getters return the parsed objects.
 * VideoIndexXmlParser builds instances straight from XML attributes, and any of those attributes
 * may be absent. equals, hashCode and toString all cover the same six fields and handle null in
 * each of them.
 */
package com.belneza.RADialer;

public class Video implements Cloneable {
    private String title;
    private String url;
    private VideoResolution resolution;
    private String helpScreen;
    private AppVersion minVersion;
    private AppVersion maxVersion;

    /**
     * Leaves every field null until the setters fill them.
     */
    public Video() {
    }

    public Video(String title, String url, String resolution) {
        // Delegates with null help screen and null version bounds, so the stored version fields
        // are whatever AppVersion.parse returns for null.
        this(title, url, resolution, null, null, null);
    }

    public Video(String title, String url, String resolution, String helpscreen, String minVersion, String maxVersion) {
        this.title = title;
        this.url = url;
        // A null string, or one without an 'x', becomes a 0x0 resolution rather than null, while
        // an 'x' with bad parts throws from VideoResolution.parse.
        this.resolution = VideoResolution.parse(resolution);
        this.helpScreen = helpscreen;
        this.minVersion = AppVersion.parse(minVersion);
        this.maxVersion = AppVersion.parse(maxVersion);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public VideoResolution getResolution() {
        return resolution;
    }

    /**
     * Takes text, not a VideoResolution, and parses it again, so the same 0x0 fallback applies.
     */
    public void setResolution(String resolution) {
        this.resolution = VideoResolution.parse(resolution);
    }

    public String getHelpScreen() {
        return helpScreen;
    }

    public void setHelpScreen(String helpScreen) {
        this.helpScreen = helpScreen;
    }
    
    public AppVersion getMinVersion() {
        return minVersion;
    }

    public void setMinVersion(String minVersion) {
        this.minVersion = AppVersion.parse(minVersion);
    }

    public AppVersion getMaxVersion() {
        return maxVersion;
    }

    public void setMaxVersion(String maxVersion) {
        this.maxVersion = AppVersion.parse(maxVersion);
    }
    
    @Override
    public boolean equals(Object o) {
        // Two videos match only when all six fields match pairwise, with two nulls counting as a
        // match; resolution and version fields are compared through their own equals.
        boolean result = false;
        if (this == o)
            result = true;
        else if (o instanceof Video) {
            Video lhs = (Video) o;
            if (((title == null) ? (lhs.title == null) : title.equals(lhs.title)) &&
                ((url == null) ? (lhs.url == null) : url.equals(lhs.url)) &&
                ((resolution == null) ? (lhs.resolution == null) : resolution.equals(lhs.resolution)) &&
                ((helpScreen == null) ? (lhs.helpScreen == null) : helpScreen.equals(lhs.helpScreen)) &&
                ((minVersion == null) ? (lhs.minVersion == null) : minVersion.equals(lhs.minVersion)) &&
                ((maxVersion == null) ? (lhs.maxVersion == null) : maxVersion.equals(lhs.maxVersion))) {
                result = true;
            }
        }
        return result;
    }
    
    @Override
    public int hashCode() {
        // Mixes the same six fields as equals with the 17/31 scheme, and a null field adds 0, so
        // videos that compare equal give the same hash.
        int result = 17;
        
        result = 31 * result + ((title == null) ? 0 : title.hashCode());
        result = 31 * result + ((url == null) ? 0 : url.hashCode());
        result = 31 * result + ((resolution == null) ? 0 : resolution.hashCode());
        result = 31 * result + ((helpScreen == null) ? 0 : helpScreen.hashCode());
        result = 31 * result + ((minVersion == null) ? 0 : minVersion.hashCode());
        result = 31 * result + ((maxVersion == null) ? 0 : maxVersion.hashCode());
        
        return result;
    }
    
    @Override
    public String toString() {
        // Starts with the fully qualified class name, e.g.
        // "com.belneza.RADialer.Video[title=...".
        StringBuilder result = new StringBuilder(getClass().getName());
        result.append("[title=");
        result.append(title);
        result.append(", url=");
        result.append(url);
        result.append(", resolution=");
        result.append(resolution);
        result.append(", helpScreen=");
        result.append(helpScreen);
        result.append(", minVersion=");
        result.append(minVersion);
        result.append(", maxVersion=");
        result.append(maxVersion);
        result.append("]");
        return result.toString();
    }
    
    @Override
    protected Video clone() throws CloneNotSupportedException {
        // Builds a new instance through the six-argument constructor, so resolution and versions
        // are created again by parsing their toString() text rather than shared by reference.
        return new Video(title, url, resolution != null ? resolution.toString() : null, helpScreen, minVersion != null ? minVersion.toString() : null, maxVersion != null ? maxVersion.toString() : null);
    }

}
