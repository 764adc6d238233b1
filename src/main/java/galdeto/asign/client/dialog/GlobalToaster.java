/*
 * Shows one custom toast or snackbar at a time as an overlay window, queueing later requests in
 * first-in, first-out order. The static makeToast variants build a ToastRequest on the main thread
 * and hand it to the shared instance, which must have been created first with init(Context).
 * checkToastSchedule pops the next request only when the inflated layout has no parent window, and
 * showToastRequest configures the views, adds the window and schedules a hide. A Timer fires after
 * duration plus animation time and posts a tagged message to GTHandler, which runs the exit
 * animation; its end listener removes the window and checks the queue again. Each request carries
 * a unique tag, so a late hide for an earlier toast never closes a newer one.
 */
package galdeto.asign.client.dialog;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import galdeto.asign.client.R;
import galdeto.asign.client.skin.AsignSkinManager;

import java.util.ArrayDeque;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Toast dialog that can intelligently add session views in a "toast cue".
 *
 */
public class GlobalToaster {

   private static final String TAG = "GlobalToaster";

   /**
    * Time to show an error toast for (when using the convenience method {@link #makeErrorToast(String, Bitmap, ToastIconState, int)}.
    */
   private static final int kStandardErrorDuration = 5000;

   /**
    * Time to show a success toast for (when using the convenience method {@link #makeSuccessToast(String, Bitmap, ToastIconState, int)}.
    */
   private static final int kStandardSuccessDuration = 3000;

   /**
    * Produces a toast configuration for the given gravity.
    */
   private static ToastConfig configForGravity(int gravity) {
      // Any gravity other than exactly TOP or BOTTOM, such as CENTER or combined flags like
      // TOP|LEFT, falls through to a centred toast.
      ToastConfig toastConfig = ToastConfig.CentreToast;
      if(gravity == Gravity.TOP) {
         toastConfig = ToastConfig.TopSnackbar;
      } else if(gravity == Gravity.BOTTOM) {
         toastConfig = ToastConfig.BottomSnackbar;
      }
      return toastConfig;
   }

   /** Determines via the activity whether we are in full screen mode, for which
    * the window layout needs the <code>LAYOUT_IN_SCREEN</code> flag.
    * @return Whether the activity's window is in full screen mode.
    */
   public boolean isFullScreen() {
      // Reads the static activity set by setActivityContext; with no activity set it reports
      // false, so top snackbars then get no extra layout flags.
      return GlobalToaster.activity != null &&
         (GlobalToaster.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
   }

   public static void makeToast(final String text, Bitmap icon, ToastIconState iconState, int gravity, int duration, int colourTint) {

      // Posting to the main looper keeps the request queue, the tag counter and all view work on
      // one thread, whatever thread called makeToast.
      Handler mainThread = new Handler(Looper.getMainLooper());
      mainThread.post(() -> {
         ToastRequest request = new ToastRequest();
         request.text = text;
         request.icon = icon;
         request.configuration = configForGravity(gravity);
         request.duration = duration;
         request.iconState = iconState;
         request.colourTint = colourTint;

         // Toast.LENGTH_SHORT and LENGTH_LONG are the constants 0 and 1, so they are read as
         // length codes rather than milliseconds: 0 becomes 2500 ms and 1 becomes 5000 ms, and any
         // other value is used as milliseconds unchanged.
         if(duration == Toast.LENGTH_SHORT) {
            request.duration = 2500;
         }

         if(duration == Toast.LENGTH_LONG) {
            request.duration = 5000;
         }

         GlobalToaster.getInstance().addToastRequest(request);
      });
   }

   public static void makeToast(final String text, Bitmap icon, int gravity, int duration, int colourTint) {

      ToastIconState state = ToastIconState.Invisible;
      if(icon != null) {
         // Picks the icon size from the bitmap's pixel width: a 256 px wide icon is shown Big, a
         // 64 px one Small, and a null icon leaves the icon hidden.
         if(icon.getWidth() > 200) {
            state = ToastIconState.Big;
         } else {
            state = ToastIconState.Small;
         }
      }

      makeToast(text, icon, state, gravity, duration, colourTint);
   }

   public static void makeToast(final String text, Bitmap icon, int gravity, int duration) {

      makeToast(text, icon, gravity, duration, Color.TRANSPARENT);
   }

   public static void makeToast(final String text, int gravity) {

      makeToast(text, null, gravity, Toast.LENGTH_SHORT);
   }

   public static void makeToast(final String text) {

      // The gravity argument here is Toast.LENGTH_SHORT, which equals neither Gravity.TOP nor
      // Gravity.BOTTOM, so this request is shown as a centred toast.
      makeToast(text, null, Toast.LENGTH_SHORT, Toast.LENGTH_SHORT);
   }

   public static void makeErrorToast(String text, int gravity) {

      makeErrorToast(text, null, ToastIconState.Invisible, gravity);
   }

   public static void makeErrorToast(String text, Bitmap icon, ToastIconState iconState, int gravity) {

      // Calls getInstance() directly on the calling thread, so init(Context) must already have run
      // or this dereferences null.
      int errorColor = getInstance().mContext.getResources().getColor(R.color.toast_tint_dark_red);

      makeToast(text, icon, iconState, gravity, kStandardErrorDuration, errorColor);
   }

   public static void makeSuccessToast(String text, int gravity) {

      makeSuccessToast(text, null, ToastIconState.Invisible, gravity);
   }

   public static void makeSuccessToast(String text, Bitmap icon, ToastIconState iconState, int gravity) {

      int successColor = getInstance().mContext.getResources().getColor(R.color.toast_tint_dark_green);

      makeToast(text, icon, iconState, gravity, kStandardSuccessDuration, successColor);
   }

   private static class ToastRequest {

      /**
       * Only incremented in the constructor, and requests are only built inside the runnable
       * posted to the main looper, so tags are handed out on a single thread.
       */
      private static int autoIncrementingTag;
      int duration;
      String text;
      Bitmap icon;
      int colourTint;
      GlobalToaster.ToastConfig configuration;
      GlobalToaster.ToastIconState iconState;
      /**
       * Identifies the request for hide timers, click handling and animation listeners, which all
       * act only while this tag is the one currently attached.
       */
      private int tag;

      ToastRequest() {
         tag = ToastRequest.autoIncrementingTag++;
      }
   }

   /** Defines the layout produced by the toast. */
   private enum ToastConfig {
      BottomSnackbar,
      CentreToast,
      TopSnackbar
   }

   public enum ToastIconState {
      Invisible,
      Small,
      Big
   }

   static class GTHandler extends Handler {

      static final int kTagHideToastMessage = 0;

      @Override
      public void handleMessage(Message msg) {
         // msg.arg1 carries the request tag set in scheduleHide; the finish is animated and does
         // nothing if that toast is no longer attached.
         switch(msg.what) {
            case kTagHideToastMessage:
               int toastTag = msg.arg1;
               GlobalToaster.getInstance().actionToFinishToast(toastTag, true);
               break;

         }
      }
   }

   private class TerminatingAnimatorListener implements Animator.AnimatorListener {
      public int mToastTag;

      public TerminatingAnimatorListener(int toastTag) {
         mToastTag = toastTag;
      }

      @Override
      public void onAnimationStart(Animator animation) {
         // NOTHING TO DO HERE
      }

      /**
       * Both end and cancel remove the window, so an interrupted exit animation still frees the
       * slot for the next queued request.
       */
      @Override
      public void onAnimationEnd(Animator animation) {
         hideToastAndCheckSchedule(mToastTag);
      }

      @Override
      public void onAnimationCancel(Animator animation) {
         hideToastAndCheckSchedule(mToastTag);
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
         // NOTHING TO DO HERE
      }
   }

   private static GlobalToaster sharedInstance = null;

   private static Activity activity = null;
   /**
    * Milliseconds for both enter and exit animations; it is also added to every display duration
    * when scheduling the hide.
    */
   private final int ANIMATION_DURATION = 300;
   private Context mContext;

   /**
    * One inflated layout holds both the centred toast and the snackbar variants and is reused for
    * every request; whether it has a parent window is the only check for whether a toast is
    * showing.
    */
   private View mToastLayout;

   private WindowManager mWindowMgr;

   private Timer hiderTimer;
   private GTHandler hiderHandler;

   private android.view.View.OnClickListener mStandardQuitAction;

   private ToastConfig mConfiguration;

   private ToastRequest mCurrentToastRequest;
   private ArrayDeque<ToastRequest> mPendingRequests;

   private GlobalToaster(Context context) {

      this.mContext = context;

      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      mWindowMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

      mToastLayout = inflater.inflate(R.layout.custom_toast, null);
      // Fires whenever the overlay is laid out, including right after addView, so each newly
      // attached toast starts its enter animation once its height is known.
      mToastLayout.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
         animateIn();
      });

      final GlobalToaster toaster = this;

      // Reads the current request's tag when clicked rather than when built, so the listener
      // always closes whichever toast is showing.
      mStandardQuitAction = view -> actionToFinishToast(toaster.mCurrentToastRequest.tag, true);

      hiderTimer = new Timer("GlobalToaster Timer");
      // Created with the no-argument Handler constructor, so it runs messages on the looper of the
      // thread that called init; the Timer thread only posts to it.
      hiderHandler = new GTHandler();

      mPendingRequests = new ArrayDeque<>(16);
   }

   public static GlobalToaster init(Context context) {
      // Only the first call with a non-null context creates the instance; later calls return it
      // unchanged and ignore their context.
      if(sharedInstance == null) {
         if(context != null) {
            sharedInstance = new GlobalToaster(context);
         } else {
            Log.e(TAG, "Shared GlobalToaster object must be initialised witha valid Context." );
         }
      }
      return sharedInstance;
   }

   public static GlobalToaster getInstance() {
      // Returns null and logs an error if init(Context) has never been called with a valid
      // context.
      return GlobalToaster.init(null);
   }

   private ImageButton getQuitButton() {
      // Each view getter picks the toast or the snackbar copy of the view by mConfiguration, so
      // setConfiguration must run before them, as it does first in showToastRequest.
      if(mConfiguration == ToastConfig.CentreToast) {
         return (ImageButton) mToastLayout.findViewById(R.id.toast_quitButtonToast);
      } else {
         return (ImageButton) mToastLayout.findViewById(R.id.toast_quitButtonSnackbar);
      }
   }

   private TextView getTextView() {
      if(mConfiguration == ToastConfig.CentreToast) {
         return (TextView) mToastLayout.findViewById(R.id.toast_text_toast);
      } else {
         return (TextView) mToastLayout.findViewById(R.id.toast_text_snackbar);
      }
   }

   private ImageView getIconView() {
      if(mConfiguration == ToastConfig.CentreToast) {
         return (ImageView) mToastLayout.findViewById(R.id.toast_icon_toast);
      } else {
         return (ImageView) mToastLayout.findViewById(R.id.toast_icon_snackbar);
      }
   }

   private ViewGroup getInnerLayout() {
      if(mConfiguration == ToastConfig.CentreToast) {
         return (ViewGroup) mToastLayout.findViewById(R.id.toast_layout_toast);
      } else {
         return (ViewGroup) mToastLayout.findViewById(R.id.toast_layout_snackbar);
      }
   }

   private void setConfiguration(ToastConfig configuration) {
      mConfiguration = configuration;

      if(mConfiguration == ToastConfig.CentreToast) {
         mToastLayout.findViewById(R.id.toast_layout_snackbar).setVisibility(View.GONE);
         mToastLayout.findViewById(R.id.toast_layout_toast).setVisibility(View.VISIBLE);
      } else {
         mToastLayout.findViewById(R.id.toast_layout_snackbar).setVisibility(View.VISIBLE);
         mToastLayout.findViewById(R.id.toast_layout_toast).setVisibility(View.GONE);
      }
   }

   private void setIconState(ToastIconState state) {
      ImageView iconView = getIconView();
      int desiredSize = 0;
      // desiredSize stays 0 for Invisible, so a hidden icon also takes no room; Small is 30 dp and
      // Big 60 dp, for example 60 px and 120 px on a display with density 2.0.
      switch(state) {
         case Invisible:
            iconView.setVisibility(View.INVISIBLE);
            break;
         case Small:
            iconView.setVisibility(View.VISIBLE);
            desiredSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
               30.f, mContext.getResources().getDisplayMetrics());
            break;
         case Big:
            iconView.setVisibility(View.VISIBLE);
            desiredSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
               60.f, mContext.getResources().getDisplayMetrics());
            break;

      }
      ViewGroup.LayoutParams params = iconView.getLayoutParams();
      params.width = desiredSize;
      params.height = desiredSize;
      iconView.setLayoutParams(params);
   }

   public static void setActivityContext(Activity activity) {
      GlobalToaster.activity = activity;
   }

   /**
    * Schedules a toast. in two different cases:
    * <ul>
    * <li>If there is no toast visible, then it will be enqueued and the queue will pick it next.</li>
    * <li>If there is an active toast, the new one will be saved as a visual cue and will be displayed as soon as the running one is executed to completion.</li>
    * </ul>
    */
   private void addToastRequest(ToastRequest toastRequest) {
      // ArrayDeque.add appends at the tail and pop removes from the head, so queued toasts appear
      // in the order they were requested.
      mPendingRequests.add(toastRequest);
      checkToastSchedule();
   }

   private void checkToastSchedule() {
      // A toast still attached, including one mid exit animation, blocks the queue;
      // hideToastAndCheckSchedule calls back here after removing it.
      if(!isAnyToastAttached()) {
         if(!mPendingRequests.isEmpty()) {
            showToastRequest(mPendingRequests.pop());
         }
      }
   }

   private void showToastRequest(ToastRequest toastRequest) {
      Log.i(TAG, "Message: \"" + toastRequest.text + "\"");

      setConfiguration(toastRequest.configuration);

      if(toastRequest.icon != null) {
         setIconState(toastRequest.iconState);
         getIconView().setImageBitmap(toastRequest.icon);
      } else {
         setIconState(ToastIconState.Invisible);
      }

      // Snackbars span the full width at the top or bottom, while the centred toast only wraps its
      // content.
      int gravity = Gravity.CENTER, width = WindowManager.LayoutParams.MATCH_PARENT;
      switch(toastRequest.configuration) {
         case BottomSnackbar:
            gravity = Gravity.BOTTOM;
            break;
         case CentreToast:
            gravity = Gravity.CENTER;
            width = WindowManager.LayoutParams.WRAP_CONTENT;
            break;
         case TopSnackbar:
            gravity = Gravity.TOP;
            break;
         default:
         	break;
      }

      // NOT_FOCUSABLE and NOT_TOUCH_MODAL let key input and touches outside the toast reach the
      // windows underneath.
      int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
         WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

      // Only top snackbars on a full-screen activity get these flags, letting the window sit at
      // the very top of the screen.
      if(isFullScreen() && gravity == Gravity.TOP) {
         flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
      }
      int windowParams = WindowManager.LayoutParams.TYPE_TOAST;

      // From Android O the overlay window type replaces TYPE_TOAST.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         windowParams = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
      }

      WindowManager.LayoutParams params = new WindowManager.LayoutParams(
         width,
         WindowManager.LayoutParams.WRAP_CONTENT,
         windowParams,
         flags,
         PixelFormat.TRANSLUCENT
      );
      params.gravity = gravity;
      params.x = 0;
      params.y = 0;

      getInnerLayout().setOnClickListener(mStandardQuitAction);
      getInnerLayout().setClickable(true);

      getQuitButton().setOnClickListener(mStandardQuitAction);

      // NOTE: The tint applies only to the background for now.
      getTextView().setText(toastRequest.text);
      // A transparent tint means the default look: any filter left from an earlier request is
      // cleared and the text goes white.
      if(toastRequest.colourTint == Color.TRANSPARENT) {
         // Reset colour filter if a transparent tint value was received to keep default ui
         getInnerLayout().getBackground().setColorFilter(null);
         getTextView().setTextColor(mContext.getResources().getColor(R.color.white));
      } else {
         getInnerLayout().getBackground().setColorFilter(toastRequest.colourTint, PorterDuff.Mode.SRC_ATOP);

         // On a tinted background the text is black when the tint counts as bright and white
         // otherwise, for contrast.
         if(isBrightColor(toastRequest.colourTint)) {
            getTextView().setTextColor(mContext.getResources().getColor(R.color.black));
         } else {
            getTextView().setTextColor(mContext.getResources().getColor(R.color.white));
         }
      }
      getTextView().setTypeface(AsignSkinManager.getFont(AsignSkinManager.FontKey.FontNormal));

      // showToastRequest is only called from checkToastSchedule after confirming nothing is
      // attached, so this removal only guards against a still-attached previous toast.
      if(isAnyToastAttached()) {
         Log.e(TAG, "WARNING: showToastRequest() called in GlobalToaster but you're still showing a previous toast - cancelling it!");
         mWindowMgr.removeView(mToastLayout);
      }

      // In INT >= 23 you need to use canDrawOverlays to check permission to implicitly display
      // services on top of other apps, it was standard in INT < 23
      boolean hasOverlaysPermission = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
      // Below Android M the overlay is allowed without asking; from M on it is shown only when
      // Settings.canDrawOverlays grants it.
      hasOverlaysPermission = hasOverlaysPermission || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(mContext));
      if(mToastLayout != null && hasOverlaysPermission) {
         try {
            mWindowMgr.addView(mToastLayout, params);
         } catch(WindowManager.BadTokenException e) {
            e.printStackTrace();
            // When the window cannot be added, a platform Toast shows the text instead
            // (LENGTH_LONG above 3000 ms), and the queue is checked again after the same delay the
            // custom toast would have used.
            Toast.makeText(mContext, toastRequest.text, toastRequest.duration > 3000 ? Toast.LENGTH_LONG
               : Toast.LENGTH_SHORT).show();
            hiderHandler.postDelayed(this::checkToastSchedule, toastRequest.duration + ANIMATION_DURATION);
         }
         mCurrentToastRequest = toastRequest;
      }

      // The hide is scheduled in every case; if the toast never got attached, the hide finds no
      // matching attached toast and does nothing.
      scheduleHide(toastRequest.tag, toastRequest.duration + ANIMATION_DURATION);
   }

   public static boolean isBrightColor(int color) {
      boolean rtnValue = false;
      if(android.R.color.transparent == color) {
         return false;
      }

      // Weighted luminance: opaque white gives sqrt(1.0 × 255²) = 255, which is bright, pure green
      // gives about 0.831 × 255 ≈ 212, also bright, and pure red about 0.491 × 255 ≈ 125, which is
      // dark.
      int[] rgb = {Color.red(color), Color.green(color), Color.blue(color)};

      // Calculate perceived luminance
      double luminance = Math.sqrt(0.241 * rgb[0] * rgb[0] + 0.691 * rgb[1] * rgb[1] + 0.068 * rgb[2] * rgb[2]);

      // Factor in alpha
      luminance *= (Color.alpha(color) / 255.0);

      // Alpha scales the result first, so white at alpha 128 gives 255 × 128/255 = 128, which
      // counts as dark.
      if(luminance >= 200) {
         rtnValue = true; // bright color
      }
      return rtnValue;
   }

   private void animateIn() {
      ViewGroup innerLayout = getInnerLayout();

      switch(mConfiguration) {
         case BottomSnackbar: {
            // Starts the bar one container height below its resting place and slides it up to y =
            // 0; the top snackbar mirrors this from above, and the centred toast fades in instead.
            innerLayout.setY(mToastLayout.getHeight());
            innerLayout.animate()
               .y(0.f)
               .setDuration(ANIMATION_DURATION)
               .setListener(null);
         }
         break;
         case CentreToast: {
            innerLayout.setAlpha(0.f);
            innerLayout.animate()
               .alpha(1.f)
               .setDuration(ANIMATION_DURATION)
               .setListener(null);
            break;
         }
         case TopSnackbar: {
            innerLayout.setY(-mToastLayout.getHeight());
            innerLayout.animate()
               .y(0.f)
               .setDuration(ANIMATION_DURATION)
               .setListener(null);
         }
         break;
         default:
      }

   }

   /**
    * Reverses the enter animation and attaches a TerminatingAnimatorListener, so the window is
    * removed only once the exit animation ends or is cancelled.
    */
   private void animateAndThenHide(int toastTag) {
      ViewGroup innerLayout = getInnerLayout();
      switch(mConfiguration) {
         case BottomSnackbar: {
            innerLayout.animate()
               .y(mToastLayout.getHeight())
               .setDuration(ANIMATION_DURATION)
               .setListener(new TerminatingAnimatorListener(toastTag));
         }
         break;
         case CentreToast:
            innerLayout.animate()
               .alpha(0.f)
               .setDuration(ANIMATION_DURATION)
               .setListener(new TerminatingAnimatorListener(toastTag));
            break;
         case TopSnackbar: {
            innerLayout.animate()
               .y(-mToastLayout.getHeight())
               .setDuration(ANIMATION_DURATION)
               .setListener(new TerminatingAnimatorListener(toastTag));
         }
         break;
         default:
      }
   }

   private boolean isToastAttached(int tag) {
      // The tag must match the current request, so timers or animations left over from an earlier
      // toast cannot remove a later one.
      return isAnyToastAttached() && mCurrentToastRequest.tag == tag;
   }

   private boolean isAnyToastAttached() {
      return mToastLayout.getParent() != null;
   }

   /**
    * Both the timer path and the click path arrive here with animated true; the non-animated
    * branch removes the window at once.
    */
   private void actionToFinishToast(int toastTag, boolean animated) {
      if(isToastAttached(toastTag)) {
         if(!animated) {
            hideToastAndCheckSchedule(toastTag);
         } else {
            animateAndThenHide(toastTag);
         }
      }
   }

   private void hideToastAndCheckSchedule(int toastTag) {
      if(isToastAttached(toastTag)) {
         mWindowMgr.removeView(mToastLayout);
         checkToastSchedule();
      }
   }

   private void scheduleHide(final int toastTag, int msDelay) {
      // The TimerTask runs on the Timer's own thread, so it only posts a message carrying the tag,
      // and the hide itself runs on the handler's thread.
      hiderTimer.schedule(new TimerTask() {
         @Override
         public void run() {
            Message message = hiderHandler.obtainMessage(GTHandler.kTagHideToastMessage);
            message.arg1 = toastTag;
            message.sendToTarget();
         }
      }, msDelay);
   }

   /**
    * Queues eight requests at once; because only one toast is attached at a time, they appear one
    * after another, covering each gravity, icon state and tint style.
    */
   public static void debugTest() {

      Bitmap sendCheckBitmap = BitmapFactory.decodeResource(GlobalToaster.getInstance().mContext.getResources(),
         R.drawable.send_check);
      Bitmap lockBitmap = BitmapFactory.decodeResource(GlobalToaster.getInstance().mContext.getResources(),
         R.drawable.lock_encrypted_green);

      int successColor = GlobalToaster.getInstance().mContext.getResources().getColor(R.color.asignGreenFaded);
      int errorColor = GlobalToaster.getInstance().mContext.getResources().getColor(R.color.dark_red);
      int whiteColor = GlobalToaster.getInstance().mContext.getResources().getColor(R.color.white);
      int yellowColor = GlobalToaster.getInstance().mContext.getResources().getColor(R.color.yellow);

      makeToast("This is the 1 test case.", null, ToastIconState.Invisible, Gravity.BOTTOM, 4000, whiteColor);
      makeToast("This is the 2 test case. This is the 2 test case. This is the 2 test case. This is the 2 test case.", null,
         ToastIconState.Invisible, Gravity.BOTTOM, 4000, Color.TRANSPARENT);
      makeToast("This is the 3 test case.", sendCheckBitmap, ToastIconState.Big, Gravity.CENTER, 2000, successColor);
      makeToast("This is the 4 test case. This is the 4 test case. This is the 4 test case. This is the 4 test case.", null,
         ToastIconState.Invisible, Gravity.CENTER, 4000, errorColor);
      makeToast("This is the 5 test case.", lockBitmap, ToastIconState.Small, Gravity.CENTER, 2000, yellowColor);
      makeToast("This is the 6 test case.", lockBitmap, ToastIconState.Big, Gravity.TOP, 2000, successColor);
      makeToast("This is the 7 test case. This is the 7 test case. This is the 7 test case. This is the 7 test case.", sendCheckBitmap, ToastIconState.Small,
         Gravity.TOP, 2000, Color.TRANSPARENT);
      makeToast("This is the 8 test case. This is the 8 test case. This is the 8 test case. This is the 8 test case.", sendCheckBitmap, ToastIconState.Big,
         Gravity.TOP, 2000, errorColor);

   }
}
