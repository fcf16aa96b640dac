/*
 * Derives image geometry from the Context and its render states, then turns it into OpenGL
 * matrices for drawing. imageSize and cropRect give the image and crop in pixels, with width and
 * height swapped for odd quarter turns. fitScale uses them to find how far the image must shrink
 * to fit the view between its insets. setupProjection builds the perspective matrix and invFov
 * that updateMatrices later reads, so it must run first; updateMatrices then fills screenMatrix,
 * overlayMatrix and the overlay fields from zoom, offsets, rotation, crop and flip states. The
 * display density is read once and cached for the process.
 */
package co.miveza.renderer.util;

import android.opengl.Matrix;

import co.miveza.renderer.ParamStore;
import co.miveza.renderer.entities.Context;
import co.miveza.renderer.render.Texture2;

public class ViewportHelper {
    /**
     * Cached display density, where -1 means it has not been read yet.
     */
    private static float density = -1;

    /**
     * The scale is capped at 1, so images shrink to fit but are never enlarged. Insets are in
     * density-independent units, and the margin is subtracted on both axes. For example, width
     * 1080, left and right insets of 16 at density 3 and no margin leave 984, so a crop 2000 wide
     * gives 0.492.
     */
    public static float fitScale(Context context, int width, int height, boolean isFull, float[] shape) {
        if (context.imageTexture == null) return 1;

        float[] crop = cropRect(context);
        float[] insets = context.margins;
        float barHeight = context.margin;
        float[] size = shape == null ? imageSize(context) : shape;

        // Outside crop mode and when not full, the crop rect is what must fit; otherwise it is the
        // whole image or the given shape.
        float targetWidth = !context.cropMode && !isFull ? crop[2] : size[0];
        float targetHeight = !context.cropMode && !isFull ? crop[3] : size[1];
        float scaleX = (width - (insets[0] + insets[2]) * displayDensity(context) - barHeight) / targetWidth;
        float scaleY = (height - (insets[1] + insets[3]) * displayDensity(context) - barHeight) / targetHeight;

        return Math.min(1, Math.min(scaleX, scaleY));
    }

    public static float[] imageSize(Context context) {
        if (context.imageTexture == null) return new float[]{0, 0};

        int rotate90 = 0;
        // rotate90 is stored as a Float; a value of another type is logged and treated as 0.
        if (context.renderStates.containsKey("rotate90")) {
            try {
                rotate90 = (int) ((float) context.renderStates.get("rotate90"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Odd quarter turns in either direction swap width and height: -1, 1 and 3 swap them,
        // while 0 and 2 do not.
        boolean flip = Math.abs(rotate90) % 2 > 0;
        if (flip) {
            return new float[]{context.imageTexture.height, context.imageTexture.width};
        } else {
            return new float[]{context.imageTexture.width, context.imageTexture.height};
        }
    }

    public static float displayDensity(Context context) {
        // Only the first context's resources are read; later calls return the cached value
        // whatever context they pass.
        if (density == -1) {
            density = context.resources.getDisplayMetrics().density;
        }
        return density;
    }

    public static void updateMatrices(Context context) {
        Texture2 imageTexture = context.imageTexture;
        if (imageTexture == null) return;

        float width = imageTexture.width;
        float height = imageTexture.height;

        float[] crop = (float[]) ParamStore.get("crop", context.renderStates);
        float[] cropRect = cropRect(context);

        // Screen size of the full image after zoom, divided by cropScale.
        float scaledWidth = width * context.screen.zoom / context.cropScale;
        float scaledHeight = height * context.screen.zoom / context.cropScale;

        int rotate90 = (int) ((float) context.renderStates.get("rotate90"));

        // Total rotation in degrees: the context rotation, plus the screen's z rotation, plus 90
        // for each quarter turn.
        float rotation = context.rotation + (context.screen.rotation[2]) + 90 * rotate90;

        float tx = 0, ty = 0, innerTx = 0, innerTy = 0;
        float[] position = imageSize(context);

        float rx = 0, ry = 0;
        // In crop mode the matrix spans the whole image and takes the x and y tilt. Otherwise it
        // spans only the crop, and tx and ty move the crop's center to the middle.
        if (context.cropMode) {
            innerTx = Math.round(scaledWidth / 2f);
            innerTy = Math.round(scaledHeight / 2f);

            rx = context.screen.rotation[0];
            ry = context.screen.rotation[1];

        } else {
            innerTx = Math.round(cropRect[2] / 2f * context.screen.zoom);
            innerTy = Math.round(cropRect[3] / 2f * context.screen.zoom);

            // With crop x 0, width 0.5, an image 1000 wide and zoom 1, tx is (0.25 - 0) × 1000 =
            // 250; a centered crop at x 0.25 gives 0.
            tx = ((1 - crop[2]) / 2 - crop[0]) * position[0] * context.screen.zoom;
            ty = ((1 - crop[3]) / 2 - crop[1]) * position[1] * context.screen.zoom;
        }

        float[] insets = context.margins;

        // Centers on the screen center minus the pan offset, shifted by half the difference
        // between opposite insets. The y line uses the negated center.
        float centerX = -context.screen.offset[0] + context.screen.center[0] - (insets[0] - insets[2]) * displayDensity(context) / 2;
        float centerY = -context.screen.offset[1] + -context.screen.center[1] - (insets[1] - insets[3]) * displayDensity(context) / 2;

        context.overlay.imageWidth = position[0];
        context.overlay.imageHeight = position[1];

        context.overlay.width = scaledWidth;
        context.overlay.height = scaledHeight;
        context.overlay.rotation = rotation;

        boolean flip_x = ParamStore.get("flip_x", context.renderStates) instanceof Boolean && (boolean) ParamStore.get("flip_x", context.renderStates);
        boolean flip_y = ParamStore.get("flip_y", context.renderStates) instanceof Boolean && (boolean) ParamStore.get("flip_y", context.renderStates);

        context.overlay.flipX = flip_x ? -1 : 1;
        context.overlay.flipY = flip_y ? -1 : 1;

        context.overlay.tx = tx + centerX;
        // Because centerY uses the negated center, the crop offset ty is subtracted rather than
        // added.
        context.overlay.ty = centerY - ty;

        // Both matrices are translated to z = invFov.
        float[] centerTranslate = new float[]{centerX, centerY, context.invFov};
        float[] scale = new float[]{innerTx, innerTy, 1};
        float[] overlayTranslate = new float[]{context.overlay.tx, context.overlay.ty, context.invFov};
        float[] overlayScale = new float[]{scaledWidth * context.overlay.flipX * 0.5f, scaledHeight * context.overlay.flipY * 0.5f, 1};

        float[] matrix = context.screenMatrix;
        Matrix.setIdentityM(matrix, 0);

        // The screen matrix starts from the perspective rotated by the screen orientation, while
        // the overlay matrix starts from the perspective translated, without that rotation.
        Matrix.rotateM(matrix, 0, context.perspectiveMatrix, 0, -context.screen.orientation, 0, 0, 1);

        Matrix.translateM(context.overlayMatrix, 0, context.perspectiveMatrix, 0, overlayTranslate[0], overlayTranslate[1], overlayTranslate[2]);
        Matrix.translateM(matrix, 0, matrix, 0, centerTranslate[0], centerTranslate[1], centerTranslate[2]);

        // Only crop mode rotates the image matrix; outside crop mode the rotation goes to the
        // overlay alone.
        if (context.cropMode) {
            Matrix.rotateM(matrix, 0, matrix, 0, -rotation, 0, 0, 1);
            Matrix.scaleM(matrix, 0, matrix, 0, scale[0], scale[1], scale[2]);
            Matrix.rotateM(matrix, 0, matrix, 0, rx, 1, 0, 0);
            Matrix.rotateM(matrix, 0, matrix, 0, ry, 0, 1, 0);
        } else {
            Matrix.scaleM(matrix, 0, matrix, 0, scale[0], scale[1], scale[2]);
        }

        Matrix.rotateM(context.overlayMatrix, 0, context.overlayMatrix, 0, -rotation, 0, 0, 1);
        // Negative flip factors mirror the overlay along that axis.
        Matrix.scaleM(context.overlayMatrix, 0, context.overlayMatrix, 0, overlayScale[0], overlayScale[1], overlayScale[2]);

        FilterHolder.apply(matrix, false, true);
    }

    public static float[] cropRect(Context context) {
        if (context.imageTexture == null) return new float[]{0, 0, 1, 1};

        float[] size = imageSize(context);
        float width = size[0];
        float height = size[1];

        // crop is [x, y, width, height] as fractions of the oriented image, and null means the
        // whole image. For example, {0.1, 0, 0.5, 1} on a 2000 × 1000 image gives {200, 0, 1000,
        // 1000}.
        float[] crop = (float[]) ParamStore.get("crop", context.renderStates);

        if (crop == null) {
            crop = new float[]{0, 0, 1, 1};
        }

        return new float[]{crop[0] * width, crop[1] * height, crop[2] * width, crop[3] * height};
    }

    public static void setupProjection(Context context, float frameWidth, float frameHeight) {
        // Frames are treated as at least 100 pixels each way.
        float width = Math.max(100, frameWidth);
        float height = Math.max(100, frameHeight);

        // fov is the tangent of half the 0.7853982-radian angle given to setPerspective. invFov is
        // its negated inverse, used as the z translation in updateMatrices.
        context.fov = (float) Math.tan(0.3926991f);
        context.invFov = -1 / context.fov;

        float[] perspectiveMatrix = FilterHolder.newMatrix();

        FilterHolder.setPerspective(perspectiveMatrix, 0.7853982f, 1, 0.1f, 1000);

        // Scaling by 2/width and 2/height lets later matrices work in pixels: on a 1080-wide
        // frame, an x of 540 becomes 1.
        Matrix.scaleM(perspectiveMatrix, 0, perspectiveMatrix, 0, 1 / (width / 2), 1 / (height / 2), 1);

        context.perspectiveMatrix = perspectiveMatrix;
    }
}
