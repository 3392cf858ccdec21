/*
 * Hosts the video output surface, either a SurfaceView or a TextureView, inside a FrameLayout and
 * passes its Surface to the attached PlayerController whenever the surface is created or
 * destroyed. The surface type comes from the "surface" XML attribute or setSurfaceType. The child
 * view is only created through createSurface, attachSurface or prepareSurface, never in the
 * constructor. setPlayerController links view and controller both ways and subscribes a listener
 * whose video-size reports set the aspect ratio. onMeasure then uses that ratio and the scaling
 * mode to fit, crop or stretch the view's measured size.
 */
package com.branovex.android.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.branovex.android.PlayerSDK;
import com.branovex.sdk.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A View which displays videos from the {@link PlayerController} on a {@link SurfaceView} or a {@link TextureView}.
 */
public class PlayerView extends FrameLayout implements IPlayerView {

    /**
     * Scales the player content to fit its own bounds.
     */
    public static final int SCALING_MODE_FIT = 0;
    /**
     * Scales the player content to fit its own bounds and crops the content if it doesn't match the view's aspect ratio.
     */
    public static final int SCALING_MODE_CROP = 1;
    /**
     * Scales the player content to fit its own bounds and stretches it if it doesn't match the view's aspect ratio.
     */
    public static final int SCALING_MODE_STRETCH = 2;

    /**
     * Values accepted by setSurfaceType and read from the "surface" XML attribute; any other value
     * falls back to a SurfaceView in createSurface.
     */
    public static final int SURFACE_SURFACE_VIEW = 0;
    public static final int SURFACE_TEXTURE_VIEW = 1;

    /**
     * The maximum aspect ratio deformation allowed when using {@link #SCALING_MODE_FIT} and {@link #SCALING_MODE_CROP}.
     */
    private static final float MAX_ASPECT_RATIO_DEFORMATION_FRACTION = 0.01f;

    /**
     * Created on first call to getLifecycleDelegate.
     */
    private PlayerViewLifecycleDelegate lifecycleDelegate;
    /**
     * Null until set, or until getPlayerController creates one on demand.
     */
    @Nullable
    protected PlayerController playerController;

    /**
     * Surface most recently obtained from the child view; attachSurface passes it to the
     * controller again.
     */
    protected Surface surface;
    /**
     * Child holding the surface, or null when none exists; createSurface only builds one while
     * this is null.
     */
    protected View surfaceView;

    /**
     * When true, onMeasure collapses the view to 0x0.
     */
    private boolean surfaceHidden;
    /**
     * Display width/height ratio of the video; 0 means unknown, and onMeasure then keeps the
     * parent-given size.
     */
    private float videoAspectRatio;

    private final SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Kept in the field so a later attachSurface can hand the same surface to a newly set
            // controller.
            surface = holder.getSurface();
            if (playerController != null) {
                playerController.setSurface(holder.getSurface());
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (playerController != null) {
                playerController.setSurface(null);
            }
        }
    };
    /**
     * Wraps each new SurfaceTexture in its own Surface, because a TextureView offers no ready-made
     * Surface.
     */
    private TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            surface = new Surface(surfaceTexture);
            if (playerController != null) {
                playerController.setSurface(surface);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            surface = null;
            if (playerController != null) {
                playerController.setSurface(null);
            }
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };
    private int scalingMode = SCALING_MODE_FIT;
    private int surfaceType = SURFACE_SURFACE_VIEW;

    private final AbstractPlayerListener videoSizeChangeListener = new AbstractPlayerListener() {
        @Override
        public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
            // Gives the display ratio with the pixel aspect applied, e.g. 1440x1080 with pixel
            // ratio 1.333 gives 1440*1.333/1080 ≈ 1.78; a zero height falls back to 1 to avoid
            // dividing by zero.
            setAspectRatio(height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
        }
    };

    public PlayerView(Context context) {
        this(context, null, 0);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Fills the parent and reads the surface type; no surface exists until createSurface runs.
     */
    public PlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        FrameLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);

        parseAttributeSet(context, attrs);
    }

    private void parseAttributeSet(Context context, AttributeSet attrs) {
        // An unset attribute gives SURFACE_SURFACE_VIEW; the TypedArray is recycled in finally
        // even if reading fails.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PlayerView, 0, 0);

        try {
            surfaceType = typedArray.getInt(R.styleable.PlayerView_surface, SURFACE_SURFACE_VIEW);
        } finally {
            typedArray.recycle();
        }
    }

    private void createTextureView() {
        TextureView view = new TextureView(getContext(), null);
        view.setSurfaceTextureListener(textureListener);
        // Index 0 keeps the video beneath any other children of this layout.
        addView(view, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        surfaceView = view;
    }

    private void createSurfaceView() {
        SurfaceView view = new SurfaceView(getContext());
        view.getHolder().addCallback(surfaceHolderCallback);
        addView(view, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // setSecure exists only from API 17 and is skipped in the layout editor; the surface is
        // secure unless PlayerSDK.SECURE_SURFACE_VIEW_DISABLED is set.
        if (!isInEditMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            view.setSecure(!PlayerSDK.SECURE_SURFACE_VIEW_DISABLED);
        }
        surfaceView = view;
        // The holder's Surface object is taken at once, so attachSurface can pass it to the
        // controller straight away; a TextureView's surface only arrives later in its listener.
        surface = view.getHolder().getSurface();
    }

    /**
     * Sets the aspect ratio of the video shown in this view.
     *
     * @param widthHeightRatio The width to height ratio.
     */
    private void setAspectRatio(float widthHeightRatio) {
        // Relayouts only when the ratio really changes, since each size report would otherwise
        // trigger a layout pass.
        if (this.videoAspectRatio != widthHeightRatio) {
            this.videoAspectRatio = widthHeightRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass gives the size the parent allows, which getMeasuredWidth and
        // getMeasuredHeight read below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if(surfaceHidden) {
            // Re-measures at exactly 0x0 so the hidden surface takes no space.
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
            return;
        }

        if (videoAspectRatio == 0 || scalingMode == SCALING_MODE_STRETCH) {
            // Aspect ratio not set or content is stretched.
            return;
        }

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        int originalWidth = width;
        int originalHeight = height;

        float viewAspectRatio = (float) width / height;
        // Positive means the video is wider than the view. For a 1000x1000 view and a 1.778 video:
        // 1.778/1 - 1 = 0.778. Deviations within 1% keep the measured size.
        float aspectDeformation = videoAspectRatio / viewAspectRatio - 1;
        // Within threshold
        if (Math.abs(aspectDeformation) <= MAX_ASPECT_RATIO_DEFORMATION_FRACTION) {
            return;
        }

        float scaleFactor;
        // Keeps the side that fits and shrinks the other, e.g. height = 1000/1.778 = 562.
        // scaleFactor (1000/562 - 1 ≈ 0.78) is how much the shrunk side must grow to fill the view
        // again.
        if (aspectDeformation > 0) {
            height = (int) (width / videoAspectRatio);
            scaleFactor = ((float) originalHeight / height) - 1;
        } else {
            width = (int) (height * videoAspectRatio);
            scaleFactor =  ((float) originalWidth / width) - 1;
        }
        // Crop scales both sides by 1 + scaleFactor, e.g. 1000x562 becomes about 1779x1000, so the
        // short side fills the view and the long side overflows; fit keeps 1000x562.
        if (scalingMode == SCALING_MODE_CROP) {
            width = (int) (width + scaleFactor * width);
            height = (int) (height + scaleFactor * height);
        }
        // Re-measures with exact sizes so the match_parent child takes the adjusted dimensions.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    @NonNull
    public PlayerController getPlayerController() {
        // Creates and links a controller on demand, so this never returns null.
        if (playerController == null) {
            setPlayerController(new PlayerController(getContext()));
        }
        return playerController;
    }

    @Override
    public void setPlayerController(@Nullable final PlayerController playerController) {
        // The old controller is unlinked only when a different one replaces it.
        if (this.playerController != null && playerController != this.playerController) {
            this.playerController.removePlayerListener(videoSizeChangeListener);
            this.playerController.setPlayerView(null);
        }
        this.playerController = playerController;
        if (this.playerController != null) {
            this.playerController.setPlayerView(this);
            this.playerController.addPlayerListener(videoSizeChangeListener);
        }
    }

    @Override
    @NonNull
    public PlayerViewLifecycleDelegate getLifecycleDelegate() {
        // One delegate per view, built on first request.
        if (lifecycleDelegate == null) {
            lifecycleDelegate = new PlayerViewLifecycleDelegate(this);
        }
        return lifecycleDelegate;
    }

    public int getScalingMode() {
        return scalingMode;
    }

    public void setScalingMode(@ScalingMode int scalingMode) {
        // Unlike setSurfaceType, the value is not checked here.
        if (this.scalingMode != scalingMode) {
            this.scalingMode = scalingMode;
            requestLayout();
        }
    }

    @IntDef({SURFACE_SURFACE_VIEW, SURFACE_TEXTURE_VIEW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SurfaceType {}

    public void setSurfaceType(@SurfaceType int surfaceType) {
        // Takes effect the next time a surface view is created, since createSurface does nothing
        // while one exists.
        if (surfaceType == SURFACE_SURFACE_VIEW || surfaceType == SURFACE_TEXTURE_VIEW) {
            this.surfaceType = surfaceType;
        } else {
            throw new IllegalArgumentException(surfaceType + " is not a valid surface type!");
        }
    }

    /**
     * @hide
     */
    protected void createSurface() {
        // Does nothing if a surface view already exists.
        if (surfaceView == null) {
            if (surfaceType == SURFACE_TEXTURE_VIEW) {
                createTextureView();
            } else {
                createSurfaceView();
            }
        }
    }

    /**
     * @hide
     */
    public void removeSurface() {
        if (surfaceView != null) {
            // The controller drops the surface before the view is removed, so it does not keep
            // rendering into a surface that is going away.
            if (surface != null) {
                if (playerController != null) {
                    playerController.setSurface(null);
                }
                surface = null;
            }
            // The callbacks are unregistered before removeView, so destroy events that follow the
            // removal no longer reach the controller.
            if (surfaceView instanceof SurfaceView) {
                ((SurfaceView) surfaceView).getHolder().removeCallback(surfaceHolderCallback);
            } else if (surfaceView instanceof TextureView) {
                ((TextureView) surfaceView).setSurfaceTextureListener(null);
            }
            removeView(surfaceView);
            surfaceView = null;
        }
    }

    /**
     * @hide
     */
    public void attachSurface() {
        // For a TextureView the surface is usually still null here; the texture listener hands it
        // over once it becomes available.
        createSurface();
        if (surface != null && playerController != null) {
            playerController.setSurface(surface);
        }
    }

    /**
     * Sets the visibilty of the surface shown by the player.
     * If this is set to <code>false</code> no surface is shown to the user.
     * Note that an Android {@link View} takes up space in the layout, so make sure
     * to set this to the correct value if this is not your intention.
     * @param isVisible True if you want to show the surface to the user, false otherwise.
     */
    public void setSurfaceVisibility(boolean isVisible) {
        // Changes only the measured size, not the View visibility; onMeasure does the collapsing.
        surfaceHidden = !isVisible;
        requestLayout();
    }

    /**
     * @hide
     */
    @Override
    public void setVisible(boolean visible) {
        // INVISIBLE keeps the view's layout space, unlike GONE.
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * @hide
     */
    @Override
    public void prepareSurface() {
        attachSurface();
    }

    @IntDef({SCALING_MODE_FIT, SCALING_MODE_CROP, SCALING_MODE_STRETCH})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ScalingMode {}


}
