/*
 * A value object for one guide step: its order, its image resource and its text, which can be put
 * into an Intent or a Bundle.
 */
package radar.accurate.weather.forecast.widget_guide;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The constructor takes the label before the drawable id. The fields are public and mutable. A step travels
 * to its guide page as a Parcelable.
 */
public class GuideStep implements Parcelable {
    public int position;
    public int imageRes;
    public String description;

    public GuideStep(int position, String label, int drawableRes) {
        this.position = position;
        this.imageRes = drawableRes;
        this.description = label;
    }

    /**
     * The position defaults to 0 when none is given.
     */
    public GuideStep(String label, int drawableRes) {
        this(0, label, drawableRes);
    }

    public static final Creator<GuideStep> CREATOR = new Creator<GuideStep>() {
        @Override
        public GuideStep createFromParcel(Parcel in) {
            // Reads the fields in the order writeToParcel writes them: position, description,
            // imageRes. That order matches the (position, label, drawableRes) constructor, so
            // changing either order breaks the other.
            return new GuideStep(in.readInt(), in.readString(), in.readInt());
        }

        @Override
        public GuideStep[] newArray(int size) {
            return new GuideStep[size];
        }
    };

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position);
        dest.writeString(description);
        dest.writeInt(imageRes);
    }
}
