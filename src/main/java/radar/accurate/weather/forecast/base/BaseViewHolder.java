/*
 * RecyclerView holder that stores the position it is given and then runs the subclass hook
 * onPositionChanged.
 */
package radar.accurate.weather.forecast.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    protected int position;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public void setPosition(int position) {
        this.position = position;
        // The hook runs after the field is set, so it reads the new position.
        onPositionChanged();
    }

    protected abstract void onPositionChanged();
}
