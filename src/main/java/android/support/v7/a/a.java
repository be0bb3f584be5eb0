package android.support.v7.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public abstract class a {
    public abstract static class b {
        public abstract Drawable a();

        public abstract CharSequence b();

        public abstract View c();

        public abstract void d();

        public abstract CharSequence e();
    }

    public static class a_2 extends ViewGroup.MarginLayoutParams {
        // Layout gravity
        public int a_3;

        public a_2(int width, int height) {
            super(width, height);
            this.a_3 = 0;
            this.a_3 = 8388627;
        }

        public a_2(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.a_3 = 0;
            TypedArray a = context.obtainStyledAttributes(attrs, android.support.v7.b.a.i.ActionBarLayout);
            this.a_3 = a.getInt(android.support.v7.b.a.i.ActionBarLayout_android_layout_gravity, 0);
            a.recycle();
        }

        public a_2(a_2 source) {
            super(source);
            this.a_3 = 0;
            this.a_3 = source.a_3;
        }

        public a_2(ViewGroup.LayoutParams source) {
            super(source);
            this.a_3 = 0;
        }
    }
}
