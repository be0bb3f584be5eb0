package android.support.v7.b;

/**
 * The styleable that android.support.v7.a.a reads: ActionBarLayout holds android:layout_gravity
 * at index 0.
 */
public final class a {
    public static final class i {
        public static final int[] ActionBarLayout = {android.R.attr.layout_gravity};
        public static final int ActionBarLayout_android_layout_gravity = 0;
    }
}
