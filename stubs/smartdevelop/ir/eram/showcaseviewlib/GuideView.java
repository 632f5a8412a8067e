// A small replacement for the GuideView library (not served here): shows a tip's title and text
// over the activity, near the target view (or in the middle), and goes away when touched anywhere,
// calling the listener's onDismiss.
package smartdevelop.ir.eram.showcaseviewlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.config.Gravity;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

public class GuideView extends FrameLayout {
    private final View target;
    private final GuideListener listener;

    private GuideView(Builder builder) {
        super(builder.context);
        target = builder.target;
        listener = builder.listener;
        // The dim overlay has no cut-out around the target, unlike the library's GuideView, which
        // frames the target view.
        setBackgroundColor(Color.argb(170, 0, 0, 0));
        LinearLayout box = new LinearLayout(builder.context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        box.setPadding(24, 24, 24, 24);
        box.addView(text(builder.context, builder.title, builder.titleSize, true));
        box.addView(text(builder.context, builder.content, builder.contentSize, false));
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(32, 0, 32, 0);
        params.gravity = android.view.Gravity.CENTER_VERTICAL;
        if (target != null && builder.gravity == Gravity.auto) {
            int[] location = new int[2];
            target.getLocationInWindow(location);
            params.gravity = android.view.Gravity.TOP;
            params.topMargin = location[1] + target.getHeight();
        }
        addView(box, params);
    }

    private static TextView text(Context context, String value, int size, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(Color.BLACK);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        if (bold) view.setTypeface(null, android.graphics.Typeface.BOLD);
        return view;
    }

    public void show() {
        ViewGroup decor = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void dismiss() {
        ((ViewGroup) getParent()).removeView(this);
        if (listener != null) listener.onDismiss(target);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that ends closes the guide, whatever dismiss type was set.
        if (event.getAction() == MotionEvent.ACTION_UP) dismiss();
        return true;
    }

    public static class Builder {
        private final Context context;
        private String title = "";
        private String content = "";
        private Gravity gravity = Gravity.auto;
        private View target;
        private int titleSize = 14;
        private int contentSize = 12;
        private GuideListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(String content) {
            this.content = content;
            return this;
        }

        public Builder setGravity(Gravity gravity) {
            this.gravity = gravity;
            return this;
        }

        /**
         * The dismiss type is ignored here. The library's GuideView uses it to choose whether a
         * touch outside the tip, anywhere, or on the target closes the guide.
         */
        public Builder setDismissType(DismissType dismissType) {
            return this;
        }

        public Builder setTargetView(View target) {
            this.target = target;
            return this;
        }

        public Builder setContentTextSize(int size) {
            this.contentSize = size;
            return this;
        }

        public Builder setTitleTextSize(int size) {
            this.titleSize = size;
            return this;
        }

        public Builder setGuideListener(GuideListener listener) {
            this.listener = listener;
            return this;
        }

        public GuideView build() {
            return new GuideView(this);
        }
    }
}
