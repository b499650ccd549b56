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

    public GuideStep(int mPosition, String mLabel, int mDrawableRes) {
        this.position = mPosition;
        this.imageRes = mDrawableRes;
        this.description = mLabel;
    }

    public GuideStep(String mLabel, int mDrawableRes) {
        this(0, mLabel, mDrawableRes);
    }

    public static final Creator<GuideStep> CREATOR = new Creator<GuideStep>() {
        @Override
        public GuideStep createFromParcel(Parcel in) {
            return new GuideStep(in.readInt(), in.readString(), in.readInt());
        }

        @Override
        public GuideStep[] newArray(int size) {
            return new GuideStep[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position);
        dest.writeString(description);
        dest.writeInt(imageRes);
    }
}
