/*
 * Holds one view for a presenter; getView is null before attachView and after detach.
 */
package radar.accurate.weather.forecast.base;

public abstract class BasePresenter<V extends BaseView> {

    private V view;

    public void detach() {
        this.view = null;
    }

    public void attachView(V view) {
        this.view = view;
    }

    public V getView() {
        return view;
    }
}
