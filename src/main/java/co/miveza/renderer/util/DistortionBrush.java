/*
 * Warps a square grid mesh held in context.mesh, either from touch strokes or from detected face
 * features. The static methods either set or reset the mesh distortion directly, or rebuild
 * per-vertex offsets by scaling vertices around face landmarks, weighted by per-vertex mask
 * channels; every path that changes the mesh ends with mesh.compile(). An instance carries stroke
 * state: the brush settings, the previous stroke point and a running flag, so successive
 * applyBrush calls can move vertices by the step between points. finishStroke and redrawTask post
 * one last replay through the shared ContextHolder context and then stop requesting frames.
 */
package co.miveza.renderer.util;

import co.miveza.renderer.entities.Context;
import co.miveza.renderer.entities.DistortionBrushItem;
import co.miveza.renderer.render.FaceMask;

import java.util.Arrays;
import java.util.List;

public class DistortionBrush {

    /**
     * Brush settings read on each applyBrush call: radius, strength, rate and a mode string. Any
     * mode other than pinch, bulge or restore drags vertices along the stroke.
     */
    DistortionBrushItem brush = new DistortionBrushItem();
    /**
     * Previous stroke point in the [-1, 1] mesh space. It stays null until the first applyBrush,
     * and the step from it to the new point drives the drag mode.
     */
    float[] lastPoint = null;
    /**
     * Multiplies only x when measuring the distance to the brush, so the radius can stay round on
     * a non-square view; with 1 it is a plain distance.
     */
    float aspectRatio = 1;
    /**
     * Read by redrawTask to decide whether to keep requesting frames; finishStroke sets it to
     * false.
     */
    boolean running = false;

    /**
     * Passing null resets the mesh to the points in context.distortionVertices. Otherwise the
     * given array becomes mesh.distortion as it is, by assignment with no copy.
     */
    public static void applyDistortion(Context context, float[] distortion) {
        if (distortion != null) {
            context.mesh.distortion = distortion;
        } else {
            context.mesh.setDistortionPoints(context.distortionVertices);
        }

        context.mesh.compile();
    }

    /**
     * Without faces or masks, the delta is zeroed to the length of mesh.distortion, which clears
     * any earlier face warp.
     */
    public static void applyFaceWarp(Context context, List<Context.FaceFeaturesState> faceStates) {
        if (faceStates == null || faceStates.isEmpty() || context.faceMasks == null) {
            context.mesh.delta = new float[context.mesh.distortion.length];
            context.mesh.compile();
            return;
        }

        // Only the outer array is copied, so the rows still belong to distortionVertices. Each
        // slot is replaced by a new array before any element is written, which keeps the base
        // vertices unchanged. A second face starts from the first face's output, so the warps of
        // several faces add up.
        float[][] meshImageVers = Arrays.copyOf(context.distortionVertices, context.distortionVertices.length);

        boolean isFaceFound = false;

        for (int i = 0; i < faceStates.size(); i++) {
            // Masks are matched to faces by index. A face beyond the mask array, or one whose mask
            // lacks channels or landmarks, is skipped.
            if (context.faceMasks.length <= i) continue;

            Context.FaceFeaturesState face = faceStates.get(i);
            FaceMask faceMask = context.faceMasks[i];

            if (faceMask == null) continue;
            if (faceMask.channels == null || faceMask.landmarks == null) continue;

            // One scratch object is reused for every vertex; all its fields are set again at the
            // top of each vertex iteration.
            FaceWeights weights = new FaceWeights();
            FaceMask.Channels channels = faceMask.channels;
            FaceFeatures.Landmarks landmarks = faceMask.landmarks;

            float cosA = landmarks.rotation[0], sinA = landmarks.rotation[1];
            // Assumes a square grid of vertices stored row by row. For example, 121 vertices give
            // a gridSize of 11, a lastRow of 10 as the last column index, and a last row that
            // starts at 110.
            int gridSize = (int) Math.sqrt(meshImageVers.length);
            int lastRow = gridSize - 1;
            int lastRowStart = gridSize * (gridSize - 1);

            for (int pind = 0; pind < meshImageVers.length; pind++) {
                // Channel bytes are per-vertex mask values. A value of 255 gives weight 1, and 0
                // makes the feature's step below skip the vertex.
                weights.mouthWeight = (float) channels.mouth[pind] / 255;
                weights.noseWeight = (float) channels.nose[pind] / 255;
                weights.leftEyeWeight = (float) channels.leftEye[pind] / 255;
                weights.rightEyeWeight = (float) channels.rightEye[pind] / 255;
                weights.chinWeight = (float) channels.chin[pind] / 255;
                weights.foreheadWeight = (float) channels.forehead[pind] / 255;
                // Face width follows the stronger of chin and forehead. Smile follows the mouth,
                // or 0.3 of whatever face width remains after nose and eyes: with mouth 0, chin 1,
                // nose 0.2 and eyes 0, that is 0.24.
                weights.faceWidthWeight = Math.max(weights.chinWeight, weights.foreheadWeight);
                weights.eyesWeight = Math.max(weights.leftEyeWeight, weights.rightEyeWeight);
                weights.smileWeight = Math.max(weights.mouthWeight, Math.max(0, weights.faceWidthWeight -
                        weights.noseWeight - weights.eyesWeight) * 0.3f);

                // rotate into face space
                meshImageVers[pind] = new float[]{
                        cosA * meshImageVers[pind][0] + sinA * meshImageVers[pind][1],
                        -sinA * meshImageVers[pind][0] + cosA * meshImageVers[pind][1]
                };

                // eye
                if (weights.leftEyeWeight != 0) {
                    // The steps below scale the vertex about landmarks in the rotated frame, so x
                    // and y follow the face's own axes. The eye scale is 1 + eye_size × weight ×
                    // 0.3, so eye_size 1 at full weight moves a point 0.1 from the eye center out
                    // to 0.13.
                    float[] leftEyeCenter = landmarks.leftEyeCenter;
                    float pcx = leftEyeCenter[0];
                    float pcy = leftEyeCenter[1];
                    float scale = 1f + face.eye_size[0] * weights.leftEyeWeight * 0.3f;
                    meshImageVers[pind] = new float[]{pcx + (meshImageVers[pind][0] - pcx) * scale, pcy + (meshImageVers[pind][1] - pcy) * scale};
                }
                if (weights.rightEyeWeight != 0) {
                    float[] rightEyeCenter = landmarks.rightEyeCenter;
                    float pcx = rightEyeCenter[0];
                    float pcy = rightEyeCenter[1];
                    float scale = 1f + face.eye_size[1] * weights.rightEyeWeight * 0.3f;
                    meshImageVers[pind] = new float[]{pcx + (meshImageVers[pind][0] - pcx) * scale, pcy + (meshImageVers[pind][1] - pcy) * scale};
                }

                // face width
                if (weights.faceWidthWeight != 0) {
                    float[] faceCenter = landmarks.faceCenter;
                    float pcx = faceCenter[0];
                    // Width scales x only, about the face center, and is damped where the eyes
                    // are. For example, face_width 1 at full width weight and eye weight 0.5 gives
                    // a scale of 1.05.
                    float scale = 1f + face.face_width * weights.faceWidthWeight * (1 - weights.eyesWeight) * 0.1f;
                    meshImageVers[pind] = new float[]{pcx + (meshImageVers[pind][0] - pcx) * scale, meshImageVers[pind][1]};
                }

                // mouth
                if (weights.mouthWeight != 0) {
                    float[] mouthCenter = landmarks.mouthCenter;
                    float pcx = mouthCenter[0];
                    float pcy = mouthCenter[1];
                    // Mouth width and height scale separately, and both fade out where the nose
                    // mask overlaps.
                    float scalex = 1f + face.mouth_width * (weights.mouthWeight * (1 - weights.noseWeight) * 0.2f);
                    float scaley = 1f + face.mouth_height * (weights.mouthWeight * (1 - weights.noseWeight) * 0.2f);
                    meshImageVers[pind] = new float[]{pcx + (meshImageVers[pind][0] - pcx) * scalex, pcy + (meshImageVers[pind][1] - pcy) * scaley};
                }

                // smile
                if (weights.smileWeight != 0) {
                    float[] mouthCenter = landmarks.mouthCenter;
                    float pcx = mouthCenter[0];
                    float pcy = mouthCenter[1];
                    // The scale here uses the mouth weight, while the vertical lift below uses
                    // smileWeight; the lift is added to y without being scaled.
                    float scale = 1f + face.smile * weights.mouthWeight * 0.1f;
                    // Distances to the two smile-line landmarks are measured from the vertex
                    // pulled a fifth of the way toward the mouth center.
                    float[] fromPos = new float[]{pcx + (meshImageVers[pind][0] - pcx) * 0.8f, pcy + (meshImageVers[pind][1] - pcy) * 0.8f};
                    float[] smileLinesTryMentalDistance = new float[]{
                            GeometryMath.distance(fromPos, landmarks.smileLines[0]),
                            GeometryMath.distance(fromPos, landmarks.smileLines[1])};

                    float smileLinesDistance = Math.min(smileLinesTryMentalDistance[0], smileLinesTryMentalDistance[1]);
                    float mouthCenterTryMentalDistance = GeometryMath.distance(meshImageVers[pind], landmarks.mouthCenter);

                    // The lift is full next to a smile line and at least 0.1 from the mouth
                    // center. It fades to zero at 0.1 from the nearest line, or at the center
                    // itself. For example, smile 1, smileWeight 1, a line distance of 0.05 and a
                    // center distance of 0.2 give 0.5, which is a y shift of 0.025.
                    float smileWeight = weights.smileWeight * face.smile * ((1 - Math.min(1, smileLinesDistance / 0.1f))
                            * Math.min(1, mouthCenterTryMentalDistance / 0.1f));
                    meshImageVers[pind] = new float[]{pcx + (meshImageVers[pind][0] - pcx) * scale, pcy + (meshImageVers[pind][1] - pcy + smileWeight * 0.05f)};
                }

                // nose
                if (weights.noseWeight != 0) {
                    float[] noseCenter = landmarks.noseCenter;
                    float pcx = noseCenter[0];
                    float pcy = noseCenter[1];
                    // Nose height is faded by the mouth weight; nose width is not.
                    float scalex = 1f + face.nose_width * weights.noseWeight * 0.3f;
                    float scaley = 1f + face.nose_height * weights.noseWeight * (1 - weights.mouthWeight) * 0.1f;
                    meshImageVers[pind] = new float[]{pcx + (meshImageVers[pind][0] - pcx) * scalex, pcy + (meshImageVers[pind][1] - pcy) * scaley};
                }

                // chin
                if (weights.chinWeight != 0) {
                    float[] faceCenter = landmarks.faceCenter;
                    float pcx = faceCenter[0];
                    // Chin and forehead scale y only, about faceCenter y plus 0.15 for the chin
                    // and minus 0.15 for the forehead, and both are faded by eye weight. The chin
                    // is also faded by mouth and nose.
                    float pcy = faceCenter[1] + 0.15f;
                    float scale = 1f + face.chin_height * weights.chinWeight * (1 - weights.eyesWeight) * (1 - weights.mouthWeight)
                            * (1 - weights.noseWeight) * 0.05f;
                    meshImageVers[pind] = new float[]{meshImageVers[pind][0], pcy + (meshImageVers[pind][1] - pcy) * scale};
                }

                // forehead
                if (weights.foreheadWeight != 0) {
                    float[] faceCenter = landmarks.faceCenter;
                    float pcx = faceCenter[0];
                    float pcy = faceCenter[1] - 0.15f;
                    float scale = 1f + face.forehead_height * weights.foreheadWeight * (1 - weights.eyesWeight) * 0.05f;
                    meshImageVers[pind] = new float[]{meshImageVers[pind][0], pcy + (meshImageVers[pind][1] - pcy) * scale};
                }

                // rotate back
                meshImageVers[pind] = new float[]{
                        cosA * meshImageVers[pind][0] - sinA * meshImageVers[pind][1],
                        sinA * meshImageVers[pind][0] + cosA * meshImageVers[pind][1]
                };

                // clamp boundaries
                int x = pind % gridSize;
                // Edge vertices may only move outward. The left column keeps x at most -1 and the
                // right column at least 1, and the first and last rows do the same in y, so any
                // inward motion of the border is undone.
                if (x == 0) {
                    meshImageVers[pind][0] = Math.min(-1, meshImageVers[pind][0]);
                } else if (x == lastRow) {
                    meshImageVers[pind][0] = Math.max(1, meshImageVers[pind][0]);
                }
                if (pind < gridSize) {
                    meshImageVers[pind][1] = Math.min(-1, meshImageVers[pind][1]);
                } else if (pind > lastRowStart) {
                    meshImageVers[pind][1] = Math.max(1, meshImageVers[pind][1]);
                }
            }

            // Set after any face with a usable mask has been warped.
            isFaceFound = true;
        }

        // If no mask was usable, the mesh keeps its previous delta, unlike the early return above.
        if (!isFaceFound) return;

        // Warped positions are turned into offsets from the base vertices, because setDeltaPoints
        // receives offsets, not positions.
        for (int d = 0; d < meshImageVers.length; d++) {
            meshImageVers[d] = new float[]{meshImageVers[d][0] - context.distortionVertices[d][0],
                    meshImageVers[d][1] - context.distortionVertices[d][1]};
        }

        context.mesh.setDeltaPoints(meshImageVers);
        context.mesh.compile();
    }

    /**
     * Clears running before posting, so redrawTask replays the last point once and then asks for
     * no further frames.
     */
    private void finishStroke() {
        running = false;

        ContextHolder.context.currentRender.post(redrawTask);
        ContextHolder.context.glRenderView.requestRender();
    }

    /**
     * Replays the last point once and keeps asking for frames while a stroke runs; once running is
     * false it asks for no more frames.
     */
    Runnable redrawTask = new Runnable() {
        @Override
        public void run() {
            if (lastPoint != null) {
                applyBrush(ContextHolder.context, lastPoint, false);
            }
            if (running) {
                ContextHolder.context.glRenderView.requestRender();
            }
        }
    };

    /**
     * Needs context.mesh to hold distortion points. For restore mode, context.distortionVertices
     * must also hold one base vertex per mesh point.
     */
    public void applyBrush(Context context, float[] targetPoint, boolean isImageCoord) {
        // map image coordinates to [-1, 1]
        if (isImageCoord) {
            // Converts 0..1 to [-1, 1] in place, so the caller's array is changed: 0.75 becomes
            // 0.5.
            targetPoint[0] = targetPoint[0] * 2 - 1;
            targetPoint[1] = targetPoint[1] * 2 - 1;
            targetPoint = GeometryMath.aspectCorrect(targetPoint);
        }

        // When no point has been seen yet, the target counts as its own previous point. That gives
        // a zero step, so drag mode moves nothing until the next call.
        if (lastPoint == null) {
            lastPoint = targetPoint;
        }
        float[] singleDistance = new float[]{targetPoint[0] - lastPoint[0], targetPoint[1] - lastPoint[1]};

        float[][] verticesDistortion = context.mesh.getDistortionPoints();
        // Holds the new vertex positions, not differences.
        float[][] delta = new float[verticesDistortion.length][];

        // move
        for (int i = 0; i < verticesDistortion.length; i++) {
            float[] sp = verticesDistortion[i];
            // Vertices exactly on the frame edge stay where they are, so the mesh still covers the
            // frame.
            if (Math.abs(sp[0]) == 1 || Math.abs(sp[1]) == 1) {
                delta[i] = sp;
                continue;
            }

            float distance = GeometryMath.distance(new float[]{targetPoint[0] * aspectRatio, targetPoint[1]},
                    new float[]{sp[0] * aspectRatio, sp[1]});
            if (distance <= brush.radius) {
                // The falloff is smoothstep of distance over radius, capped at 1, then scaled by
                // strength.
                float f = GeometryMath.smoothstep(Math.min(1, distance / brush.radius));
                f *= brush.strength;
                if (brush.mode.equals("pinch")) {
                    // Pinch pulls vertices toward the brush center: f 0.5 and rate 0.2 give a
                    // scale of 0.9, so a vertex 0.1 away ends 0.09 away. Bulge uses 1 + f × rate
                    // to push vertices out instead.
                    float scale = 1 - f * brush.rate;
                    delta[i] = new float[]{
                            targetPoint[0] + (sp[0] - targetPoint[0]) * scale,
                            targetPoint[1] + (sp[1] - targetPoint[1]) * scale
                    };
                    continue;
                }
                if (brush.mode.equals("bulge")) {
                    float scale = 1 + f * brush.rate;
                    delta[i] = new float[]{
                            targetPoint[0] + (sp[0] - targetPoint[0]) * scale,
                            targetPoint[1] + (sp[1] - targetPoint[1]) * scale
                    };
                    continue;
                }

                if (brush.mode.equals("restore")) {
                    delta[i] = new float[2];
                    // The result comes from GeometryMath.restoreVertex, given the current vertex,
                    // its base vertex in distortionVertices and half the falloff.
                    GeometryMath.restoreVertex(delta[i], sp, context.distortionVertices[i], f * 0.5f);

                    continue;
                }
                // Any other mode drags vertices by the stroke step times the falloff: a step of
                // 0.02 in x with f 0.5 moves a vertex by 0.01.
                delta[i] = new float[]{sp[0] + singleDistance[0] * f, sp[1] + singleDistance[1] * f};
            } else {
                // Untouched vertices share their array with the current mesh points rather than
                // being copied.
                delta[i] = sp;
            }
        }

        context.mesh.setDistortionPoints(delta);

        // Stores mesh.distortion in renderStates under distortion_mesh, after setDistortionPoints
        // has updated it.
        context.renderStates.put("distortion_mesh", context.mesh.distortion);
        context.mesh.compile();

        // Saved after the update, so the next call's step is measured from this point.
        lastPoint = targetPoint;
    }

    /**
     * Scratch weights in 0..1, taken from the face-mask channels of one vertex.
     */
    private static class FaceWeights {
        float mouthWeight = 0;
        float noseWeight = 0;
        float chinWeight = 0;
        float foreheadWeight = 0;
        float leftEyeWeight = 0;
        float rightEyeWeight = 0;
        float faceWidthWeight = 0;
        float eyesWeight = 0;
        float smileWeight = 0;
    }
}
