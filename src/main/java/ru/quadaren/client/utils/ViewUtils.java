/*
 * Helpers for edge-to-edge layout, the keyboard, screen changes, toasts, a warning snackbar and
 * fade animations. setupSystemBars lets the app draw behind transparent system bars and picks the
 * icon colors from night mode. applyInsetsAsPadding and applyInsetAsMargin then make room for the
 * bars and the display cutout, adding to the spacing the view had when the helper was called; the
 * padding variant also makes room for the keyboard. The fade helpers fade a view out over 200 ms,
 * change it or swap in another view when that ends, then fade in over the same time.
 */
package ru.quadaren.client.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.snackbar.Snackbar;

import ru.lornelix.client.R;

public class ViewUtils {

    public static void setupSystemBars(Activity activity) {
        setupSystemBars(activity, false);
    }

    public static void setupSystemBars(Activity activity, boolean darkStatusBackground) {
        Window window = activity.getWindow();

        // Once the decor no longer fits system windows, content extends under the bars. This is
        // why the inset helpers below must add their own spacing.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        // Contrast enforcement exists only from API 29. Turning it off stops the system from
        // drawing a scrim over the transparent bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }

        int nightMode = activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;

        boolean isDark = nightMode == Configuration.UI_MODE_NIGHT_YES;
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                window, window.getDecorView()
        );
        // Light bars mean dark icons. darkStatusBackground forces light icons on the status bar
        // alone, for example over a dark header in day mode. The navigation bar follows night mode
        // only.
        controller.setAppearanceLightStatusBars(!isDark && !darkStatusBackground);
        controller.setAppearanceLightNavigationBars(!isDark);
    }

    public static void applySystemBarsInsets(Activity activity) {
        setupSystemBars(activity);
        applyInsetsAsPadding(getRootView(activity), true, true);
    }

    public static void applyInsetsAsPadding(final View view,
                                            final boolean applyTop,
                                            final boolean applyBottom) {
        if (view == null) return;

        // The starting padding is captured once, outside the listener. Each inset pass therefore
        // adds to the original values instead of stacking on the previous inset, which would make
        // the padding grow with every pass.
        final int leftPad = view.getPaddingLeft();
        final int topPad = view.getPaddingTop();
        final int rightPad = view.getPaddingRight();
        final int bottomPad = view.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() |
                            WindowInsetsCompat.Type.displayCutout()
            );
            // The bottom uses the larger of the bar and keyboard heights. For example, bars of 48
            // and a keyboard of 800 give 800, which lifts content above the keyboard without
            // adding the bar height twice.
            int imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;

            v.setPadding(
                    leftPad + bars.left,
                    topPad + (applyTop ? bars.top : 0),
                    rightPad + bars.right,
                    bottomPad + (applyBottom ? Math.max(bars.bottom, imeBottom) : 0)
            );
            return insets;
        });
        // Asks for a new inset pass so the listener runs even if the window has already dispatched
        // its insets.
        ViewCompat.requestApplyInsets(view);
    }

    public static void applyBottomInsetAsMargin(final View view) {
        applyInsetAsMargin(view, false);
    }

    public static void applyTopInsetAsMargin(final View view) {
        applyInsetAsMargin(view, true);
    }

    private static void applyInsetAsMargin(final View view, final boolean top) {
        if (view == null) return;
        if (!(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;

        final ViewGroup.MarginLayoutParams baseLp =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Only the margin on the chosen side is captured, as the base the inset is added to on
        // each pass. The keyboard is not considered for margins.
        final int baseMargin = top ? baseLp.topMargin : baseLp.bottomMargin;

        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() |
                            WindowInsetsCompat.Type.displayCutout()
            );
            ViewGroup.MarginLayoutParams lp =
                    (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            if (top) {
                lp.topMargin = baseMargin + bars.top;
            } else {
                lp.bottomMargin = baseMargin + bars.bottom;
            }
            // setLayoutParams makes the view lay out again with the changed margin.
            v.setLayoutParams(lp);
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }

    /**
     * Returns the first child of the content frame, which is the layout set by setContentView, or
     * the frame itself when it has no child. It returns null when the activity has no content
     * frame yet.
     */
    public static View getRootView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View root = content;
        if (root != null && content.getChildCount() > 0) {
            root = content.getChildAt(0);
        }
        return root;
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from, so the method
        // does nothing.
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        view.clearFocus();
    }

    public static void startClearScreen(Activity fromActivity, Class<? extends Activity> nextClazz) {
        hideKeyboard(fromActivity);
        Intent intent = new Intent(fromActivity, nextClazz);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task and starts the
        // target as the only one, so Back cannot return to earlier screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        fromActivity.startActivity(intent);

        fromActivity.finish();
    }

    public static void startClearScreen(Activity fromActivity, Class<? extends Activity> nextClazz, Bundle bundle) {
        hideKeyboard(fromActivity);
        Intent intent = new Intent(fromActivity, nextClazz);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtras(bundle);
        fromActivity.startActivity(intent);

        fromActivity.finish();
    }

    public static void startScreen(Activity fromActivity, Class<? extends Activity> nextClazz) {
        Intent intent = new Intent(fromActivity, nextClazz);
        fromActivity.startActivity(intent);
    }

    public static void exitApp(Context context) {
        // Starting the home screen sends the app to the background; it does not finish any
        // activity.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void toast(final Context context, final String text) {
        // Posting to the main looper lets callers on any thread request a toast.
        new Handler(Looper.getMainLooper()).post(() -> {
            Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 200);
            View view = toast.getView();
            view.setBackgroundResource(R.color.toastBackground);
            TextView textView = view.findViewById(android.R.id.message);
            textView.setPadding(32, 32, 32, 32);
            textView.setTextColor(Color.WHITE);
            toast.show();
        });
    }

    public static Snackbar displayWarnSnackBar(Activity activity, String mess, int coor) {
        // coor must be the id of a CoordinatorLayout in the activity, or the cast fails. The
        // snackbar stays until it is dismissed, so it is returned to allow that.
        Snackbar snackbar = Snackbar.make((CoordinatorLayout) activity.findViewById(coor), "", Snackbar.LENGTH_INDEFINITE);
        Snackbar.SnackbarLayout snackbarview = (Snackbar.SnackbarLayout) snackbar.getView();

        View snackView = activity.getLayoutInflater().inflate(R.layout.layout_snackbar_warning, null);
        // The inflated layout, which carries the message, is placed at index 0 inside the snackbar
        // view, ahead of the snackbar's own empty text.
        snackbarview.addView(snackView, 0);
        CoordinatorLayout.LayoutParams mLayoutParams = (CoordinatorLayout.LayoutParams) snackbarview.getLayoutParams();
        int marginPixels = 64;
        // Adds 64 px to each existing margin, so the bar floats away from the screen edges.
        mLayoutParams.setMargins(mLayoutParams.leftMargin + marginPixels,
                mLayoutParams.topMargin + marginPixels,
                mLayoutParams.rightMargin + marginPixels,
                mLayoutParams.bottomMargin + marginPixels);
        snackbarview.setLayoutParams(mLayoutParams);
        snackbarview.setBackgroundColor(activity.getResources().getColor(R.color.colorWarn));

        TextView textView = snackView.findViewById(R.id.warnTv);
        textView.setText(mess);

        snackbar.show();

        return snackbar;
    }

    public static void setAnimText(final TextView view, final CharSequence text) {
        final long FADE_DURATION = 200L;

        view.animate().alpha(0f)
                .setDuration(FADE_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setText(text);
                        // Clearing the listener stops this end callback from running again when
                        // the fade-in ends on the same animator.
                        view.animate().alpha(1f)
                                .setDuration(FADE_DURATION)
                                .setListener(null);
                    }
                });
    }

    public static void setAnimText(final TextView view,
                                   final CharSequence text,
                                   final int color) {
        final long FADE_DURATION = 200L;

        view.animate().alpha(0f)
                .setDuration(FADE_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setText(text);
                        view.setTextColor(color);
                        view.animate().alpha(1f)
                                .setDuration(FADE_DURATION)
                                .setListener(null);
                    }
                });
    }

    public static void toggleFade(final View del, final View v) {
        final long FADE_DURATION = 200L;

        // v becomes visible at zero alpha before del fades, so it takes its layout space at once
        // but cannot be seen until del has faded out.
        v.setAlpha(0f);
        v.setVisibility(View.VISIBLE);

        del.animate().alpha(0f)
                .setDuration(FADE_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        del.setVisibility(View.GONE);
                        v.animate().alpha(1f)
                                .setDuration(FADE_DURATION)
                                .setListener(null);
                    }
                });
    }
}
