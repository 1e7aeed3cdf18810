package android.support.v4.app;

/**
 * The fragment pager adapter that the vertical pager (view.VerticalViewPager) takes: one fragment
 * a page, kept in the given FragmentManager as FragmentPagerAdapter does.
 */
public abstract class FragmentPagerAdapterVertical extends FragmentPagerAdapter {
    public FragmentPagerAdapterVertical(FragmentManager fm) {
        super(fm);
    }
}
