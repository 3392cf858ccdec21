/*
 * Turns media router route events into DisplayInfo values for a PlayerController, and decides from
 * a bit-flag policy whether the current display may show the content. A MediaRouterCallback is
 * created for the controller and registered with addCallback, then unregistered with
 * removeCallback. Each route event reads the selected live-video route afresh, builds a
 * DisplayInfo with getDisplayInfo and hands it to the controller's onDisplayInfoChanged.
 * secondaryDisplayAllowed is a pure function of that info, the policy and whether a DRM
 * configuration is present.
 */
package com.branovex.android.player;

import android.content.Context;
import android.media.MediaRouter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Display;

import com.branovex.android.drm.DrmConfiguration;

/**
 * Watches the media router for the display that video goes to, and decides whether playback is
 * permitted there.
 * <p>
 * Secondary display policy flags ({@link PlayerController#setSecondaryDisplay(int)}):
 * 1 any secondary display for any content, 2 secondary displays for clear content,
 * 4 secure secondary displays for DRM protected content. The device's own screen is always allowed.
 * </p>
 */
final class DisplayHelper {

    /**
     * Only static members and the nested callback are used, so the helper itself is never
     * instantiated.
     */
    private DisplayHelper() {
    }

    /**
     * Tells the controller about every change of the live video route or of its presentation display.
     */
    static class MediaRouterCallback extends MediaRouter.SimpleCallback {
        /**
         * The controller stays reachable for as long as the router keeps this callback, and
         * removeCallback releases that reference.
         */
        private final PlayerController playerController;

        MediaRouterCallback(@NonNull PlayerController playerController) {
            this.playerController = playerController;
        }

        /**
         * All four route events funnel into changed, which ignores the route handed in and asks
         * the router for the selected live-video route. The controller therefore always sees the
         * current selection, not just the route that fired.
         */
        @Override
        public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
            changed(router);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
            changed(router);
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            changed(router);
        }

        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            changed(router);
        }

        private void changed(MediaRouter router) {
            MediaRouter.RouteInfo route = router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
            playerController.onDisplayInfoChanged(getDisplayInfo(playerController.getContext(), route));
        }
    }

    static MediaRouterCallback createCallback(@NonNull Context context, @NonNull PlayerController playerController) {
        return new MediaRouterCallback(playerController);
    }

    static void addCallback(@NonNull Context context, @NonNull MediaRouterCallback callback) {
        // The callback is registered for live-video routes only, the same type that changed
        // queries.
        getMediaRouter(context).addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, callback);
    }

    static void removeCallback(@NonNull Context context, @Nullable MediaRouterCallback callback) {
        // A null callback, such as one never created, is ignored instead of being passed to the
        // router.
        if (callback != null) {
            getMediaRouter(context).removeCallback(callback);
        }
    }

    static boolean secondaryDisplayAllowed(@NonNull DisplayInfo displayInfo, int policy,
                                           @Nullable DrmConfiguration drmConfiguration) {
        // The device's own screen passes under any policy, and on a secondary display bit 1 allows
        // everything. For example, policy 2 with no DRM configuration returns true, while the same
        // policy with a DRM configuration falls through to the last line and returns false.
        if (!displayInfo.secondary || (policy & 1) != 0) {
            return true;
        }
        if (drmConfiguration == null) {
            return (policy & 2) != 0;
        }
        // Protected content on a secondary display needs both a secure display and bit 4. For
        // example, policy 6 on a display without FLAG_SECURE returns false.
        return displayInfo.secure && (policy & 4) != 0;
    }

    @NonNull
    static DisplayInfo getDisplayInfo(@NonNull Context context, @Nullable MediaRouter.RouteInfo route) {
        Display display = route == null ? null : route.getPresentationDisplay();
        CharSequence name = route == null ? null : route.getName(context);
        // A missing route or a route with no presentation display is treated as the device's own
        // screen: DEFAULT_DISPLAY, not secondary, and marked secure.
        if (display == null) {
            return new DisplayInfo(Display.DEFAULT_DISPLAY, name == null ? null : name.toString(), false, true);
        }
        // The route's name is preferred over the display's own name. A display counts as secondary
        // whenever its id differs from DEFAULT_DISPLAY, and it is secure only when FLAG_SECURE is
        // set.
        return new DisplayInfo(display.getDisplayId(), name == null ? display.getName() : name.toString(),
                display.getDisplayId() != Display.DEFAULT_DISPLAY,
                (display.getFlags() & Display.FLAG_SECURE) != 0);
    }

    private static MediaRouter getMediaRouter(Context context) {
        return (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
    }
}
