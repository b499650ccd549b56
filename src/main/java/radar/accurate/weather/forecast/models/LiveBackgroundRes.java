/*
 * LiveBackgroundRes pairs two int values: one for a colour background and one for a video
 * background.
 */
package radar.accurate.weather.forecast.models;

public class LiveBackgroundRes{
    private int colorBackgroundRes;
    private int videoBackgroundRes;

    /**
     * Both values are set here, and the setters below can replace either one later, so an instance
     * can be reused for a new pair.
     */
    public LiveBackgroundRes(int colorBackgroundRes, int videoBackgroundRes) {
        this.colorBackgroundRes = colorBackgroundRes;
        this.videoBackgroundRes = videoBackgroundRes;
    }

    public int getColorBackgroundRes() {
        return colorBackgroundRes;
    }

    public int getVideoBackgroundRes() {
        return videoBackgroundRes;
    }

    public void setColorBackgroundRes(int colorBackgroundRes) {
        this.colorBackgroundRes = colorBackgroundRes;
    }

    public void setVideoBackgroundRes(int videoBackgroundRes) {
        this.videoBackgroundRes = videoBackgroundRes;
    }
}
